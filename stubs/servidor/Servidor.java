/*
 * Stand-in for the betting operator's server, which is not to be had here. It answers the app's
 * requests (Pules, Pule, Pagar, Pago) on loopback from a data file that holds the player and the
 * pules in the DTOs' JSON: {"Jogador": {"Credito": 10.0, "PIX": true}, "Pules": [...]}; with no
 * Jogador the session has ended. The bank that confirms a PIX payment is not rebuilt: a charge
 * stays unpaid until the tests' own call Confirma says it is paid.
 */
package servidor;

import com.bravovio.jogador.entidade.JogadorDTO;
import com.bravovio.jogador.entidade.PuleDTO;
import com.bravovio.jogador.entidade.RetornoDTO;
import com.bravovio.jogador.tasks.Task;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Servidor
{
   private static final class Dados
   {
      JogadorDTO Jogador;
      List<PuleDTO> Pules = new ArrayList<>();
   }

   private final HttpServer Http;
   private final Dados Dados;
   // MidPagamento of each charge made, with the Mid of its pule.
   private final Map<String, String> Cobrancas = new HashMap<>();
   private final Set<String> Confirmados = new HashSet<>();

   public Servidor(String arquivo, int porta) throws IOException
   {
      try (Reader entrada = Files.newBufferedReader(Paths.get(arquivo)))
      {
         Dados = Task.Json.fromJson(entrada, Dados.class);
      }
      Http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
      Http.createContext("/", this::Responde);
      Http.start();
   }

   public void Para()
   {
      Http.stop(0);
   }

   // The bank's word that the PIX charge made for the pule mid is paid.
   public synchronized void Confirma(String mid)
   {
      Confirmados.add(mid);
   }

   private synchronized void Responde(HttpExchange troca) throws IOException
   {
      final JsonObject pedido;
      try (Reader entrada = new InputStreamReader(troca.getRequestBody(), StandardCharsets.UTF_8))
      {
         pedido = JsonParser.parseReader(entrada).getAsJsonObject();
      }
      final Object resposta = Atende(troca.getRequestURI().getPath().substring(1), pedido);
      final byte[] corpo = Task.Json.toJson(resposta).getBytes(StandardCharsets.UTF_8);
      // Closed after each answer, so that no request goes to a connection of a server stopped since.
      troca.getResponseHeaders().set("Connection", "close");
      troca.sendResponseHeaders(resposta instanceof RetornoDTO ? 400 : 200, corpo.length);
      try (OutputStream saida = troca.getResponseBody())
      {
         saida.write(corpo);
      }
   }

   private Object Atende(String rota, JsonObject pedido)
   {
      if (Dados.Jogador == null)
         return Erro(2, "Sua sessão terminou, entre de novo");

      if (rota.equals("Pules"))
      {
         final String inicio = Dia(Task.Json.fromJson(pedido.get("Inicio"), Date.class));
         final String fim = Dia(Task.Json.fromJson(pedido.get("Fim"), Date.class));
         final List<PuleDTO> pules = new ArrayList<>();
         for (PuleDTO pule : Dados.Pules)
         {
            final String dia = Dia(pule.Registro);
            if (dia.compareTo(inicio) >= 0 && dia.compareTo(fim) <= 0)
               pules.add(pule);
         }
         return pules;
      }

      PuleDTO pule = null;
      for (PuleDTO item : Dados.Pules)
         if (item.Mid.equals(pedido.get("Mid").getAsString()))
            pule = item;
      if (pule == null)
         return Erro(1, "Pule não encontrada");

      switch (rota)
      {
         case "Pule":
            return pule;

         case "Pagar":
            if (!pule.Receber)
               return Erro(1, "Esta pule já foi paga");
            if (pule.Vencida)
               return Erro(1, "Esta pule venceu e não pode mais ser paga");
            if (Dados.Jogador.Credito >= pule.Total)
            {
               Dados.Jogador.Credito -= pule.Total;
               pule.Receber = false;
               pule.Pagamento = 'C';
               return pule;
            }
            final PuleDTO cobranca = new PuleDTO();
            cobranca.Mid = pule.Mid;
            cobranca.Total = pule.Total;
            cobranca.MidPagamento = UUID.randomUUID().toString();
            cobranca.PIX = String.format("PIX:%s:%s:%.2f", cobranca.MidPagamento, pule.Mid, pule.Total);
            Cobrancas.put(cobranca.MidPagamento, pule.Mid);
            return cobranca;

         case "Pago":
            if (!pule.Mid.equals(Cobrancas.get(pedido.get("MidPagamento").getAsString())))
               return Erro(1, "Cobrança não encontrada");
            if (!Confirmados.contains(pule.Mid))
            {
               final PuleDTO aguardando = new PuleDTO();
               aguardando.Mid = "";
               return aguardando;
            }
            pule.Receber = false;
            pule.Pagamento = 'P';
            return pule;

         default:
            return Erro(1, "Pedido desconhecido: " + rota);
      }
   }

   private static String Dia(Date data)
   {
      return new SimpleDateFormat("yyyyMMdd").format(data);
   }

   private static RetornoDTO Erro(int erro, String mensagem)
   {
      final RetornoDTO retorno = new RetornoDTO();
      retorno.Erro = erro;
      retorno.Mensagem = mensagem;
      return retorno;
   }
}
