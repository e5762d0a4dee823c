/*
 * One game: its type, its numbers, a 1 or 0 per prize position, and its value.
 */
package com.bravovio.jogador.entidade;

import java.util.ArrayList;
import java.util.List;

public final class JogoDTO
{
   public TipoJogoDTO TipoJogo;
   public List<NumeroDTO> Numeros = new ArrayList<>();
   public List<Integer> Premios = new ArrayList<>();
   public double Valor;
}
