/*
 * The error answer; Task makes one with Erro 1 when no answer arrives.
 */
package com.bravovio.jogador.entidade;

public final class RetornoDTO
{
   public int Erro;
   public String Mensagem;
}
