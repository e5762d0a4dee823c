/*
 * Maps each server operation on pules to a Task route and its parameters, and picks the type the
 * answer is parsed as. Every method returns at once. The result reaches CallBack on the main
 * thread, and a failure goes to CallBackErro or to an alert.
 */
package com.bravovio.jogador.tasks;

import android.content.Context;

import com.bravovio.jogador.entidade.PuleDTO;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

/**
 * The player's pules on the server: list them, get one whole, pay one and check a PIX payment.
 */
public final class ApostaTask extends Task
{
   public ApostaTask(Context Contexto, CallBack Retorno)
   {
      // With no CallBackErro, every failure shows as an error alert.
      super(Contexto, Retorno, null);
   }

   public ApostaTask(Context Contexto, CallBack Retorno, CallBackErro Erro)
   {
      super(Contexto, Retorno, Erro);
   }

   // List<PuleDTO>: those registered from the day of inicio to the day of fim.
   public void Pules(Date inicio, Date fim)
   {
      // The TypeToken keeps the element type at runtime, so Gson builds PuleDTO items rather than
      // maps.
      Executa("Pules", new TypeToken<List<PuleDTO>>() {}.getType(), "Inicio", inicio, "Fim", fim);
   }

   public void Pule(String mid)
   {
      Executa("Pule", PuleDTO.class, "Mid", mid);
   }

   // The pule paid from credit (no PIX), or the PIX charge made for it (PIX and MidPagamento).
   public void Pagar(String mid)
   {
      Executa("Pagar", PuleDTO.class, "Mid", mid);
   }

   // The pule once the charge is paid; until then a PuleDTO with an empty Mid.
   public void Pago(String mid, String midPagamento)
   {
      Executa("Pago", PuleDTO.class, "Mid", mid, "MidPagamento", midPagamento);
   }
}
