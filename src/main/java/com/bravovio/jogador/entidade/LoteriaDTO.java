/*
 * A lottery a bet runs in, by name, with its Premio flag.
 */
package com.bravovio.jogador.entidade;

public final class LoteriaDTO
{
   public String Nome;
   public boolean Premio;
}
