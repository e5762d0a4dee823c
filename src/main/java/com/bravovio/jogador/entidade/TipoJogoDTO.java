/*
 * A game type: short and full name, whether it is a group game, and characters per number.
 */
package com.bravovio.jogador.entidade;

public final class TipoJogoDTO
{
   public String Sigla, Nome;
   public boolean Grupo;
   public int Caracteres;
}
