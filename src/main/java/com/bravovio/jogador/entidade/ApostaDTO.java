/*
 * One bet in a pule as the server's JSON maps it: the day it runs, its lotteries and its games.
 */
package com.bravovio.jogador.entidade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ApostaDTO
{
   public Date Data;
   public List<LoteriaDTO> Loterias = new ArrayList<>();
   public List<JogoDTO> Jogos = new ArrayList<>();
   public JogoDTO Jogo;
   public int Index;
}
