/*
 * A number played: its parts, its text as shown, and whether it won.
 */
package com.bravovio.jogador.entidade;

import java.util.ArrayList;
import java.util.List;

public final class NumeroDTO
{
   public List<String> Lista = new ArrayList<>();
   public String Jogo;
   public boolean Premio;
}
