/*
 * The player's credit balance and whether PIX payment is open to them.
 */
package com.bravovio.jogador.entidade;

public final class JogadorDTO
{
   public double Credito;
   public boolean PIX;
}
