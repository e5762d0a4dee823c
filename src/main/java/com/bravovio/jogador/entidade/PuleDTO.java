/*
 * A pule as the server returns it: its ids, registration time, totals, state flags, payment kind,
 * bets and drawn results.
 */
package com.bravovio.jogador.entidade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PuleDTO
{
   public String Mid, MidPagamento, PIX, Puli, Brinde;
   public Date Registro;
   public double Total, Premios;
   public boolean Ativo, Receber, Vencida, PremioBrinde;
   public char Pagamento;
   public List<ApostaDTO> Apostas = new ArrayList<>();
   public List<String> Resultados = new ArrayList<>();
}
