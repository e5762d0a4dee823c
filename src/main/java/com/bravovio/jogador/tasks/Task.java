/*
 * Runs each request as a JSON POST on one shared worker thread and brings the parsed answer back
 * to the main thread through a Handler. Executa builds the body and starts the progress dialog on
 * the calling thread, then queues the network work on Fila. It posts the outcome back, which is
 * either the expected type or a RetornoDTO. Subclasses such as ApostaTask only choose the route,
 * the answer type and the parameters.
 */
package com.bravovio.jogador.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bravovio.jogador.Alerta;
import com.bravovio.jogador.R;
import com.bravovio.jogador.entidade.RetornoDTO;
import com.bravovio.jogador.views.DialogProgresso;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request to the operator's server, JSON over HTTP: run off the main thread while DialogProgresso
 * shows, its answer handed to CallBack on the main thread. A failure goes to CallBackErro, or, when
 * there is none, to an error alert.
 */
public abstract class Task
{
   /**
    * result already has the type given to Executa, so callers cast it.
    */
   public interface CallBack { void onPostExecute(Object result); }
   public interface CallBackErro { void onPostExecute(RetornoDTO retorno); }

   // The requests run one at a time, in the order they were made.
   public static final ExecutorService Fila = Executors.newSingleThreadExecutor();
   /**
    * Dates travel both ways as local date-time text with no zone; the tests build their stub data
    * with this same instance.
    */
   public static final Gson Json = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

   private final Context Contexto;
   private final CallBack Retorno;
   private final CallBackErro Erro;

   protected Task(Context Contexto, CallBack Retorno, CallBackErro Erro)
   {
      this.Contexto = Contexto;
      this.Retorno = Retorno;
      this.Erro = Erro;
   }

   // Posts {nome: valor, ...} from the pairs in parametros to the server's rota; a 200 answer is read
   // as tipo, any other as the server's RetornoDTO.
   protected void Executa(String rota, Type tipo, Object... parametros)
   {
      // parametros alternates String name and value, so its length must be even: ("Mid", "a",
      // "MidPagamento", "b") gives {Mid: a, MidPagamento: b}, and a repeated name keeps its last
      // value.
      final Map<String, Object> corpo = new HashMap<>();
      for (int i = 0; i < parametros.length; i += 2)
         corpo.put((String) parametros[i], parametros[i + 1]);

      // The base address is a string resource, and rota is appended to it as it is.
      final String endereco = Contexto.getString(R.string.Servidor) + rota;
      // Created on the calling thread, which must be the main thread for a dialog; it is stopped
      // only in the posted callback, so it covers the whole request.
      final DialogProgresso progresso = new DialogProgresso(Contexto);
      final Handler principal = new Handler(Looper.getMainLooper());

      Fila.execute(new Runnable()
      {
         public void run()
         {
            Object resposta;
            try
            {
               // setDoOutput(true) makes HttpURLConnection send a body, which turns the request
               // into a POST.
               final HttpURLConnection conexao = (HttpURLConnection) new URL(endereco).openConnection();
               conexao.setDoOutput(true);
               conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8");
               try (Writer saida = new OutputStreamWriter(conexao.getOutputStream(), StandardCharsets.UTF_8))
               {
                  Json.toJson(corpo, saida);
               }
               // Any status but 200, other 2xx codes included, is read as an error body.
               final boolean ok = conexao.getResponseCode() == HttpURLConnection.HTTP_OK;
               try (Reader entrada = new InputStreamReader(ok ? conexao.getInputStream() : conexao.getErrorStream(), StandardCharsets.UTF_8))
               {
                  resposta = Json.fromJson(entrada, ok ? tipo : RetornoDTO.class);
               }
            }
            catch (IOException | JsonParseException e)
            {
               // Network failures and bodies Gson cannot parse both end as the same SemConexao
               // message with Erro 1, so the callbacks cannot tell them apart.
               final RetornoDTO retorno = new RetornoDTO();
               retorno.Erro = 1;
               retorno.Mensagem = Contexto.getString(R.string.SemConexao);
               resposta = retorno;
            }

            // Copied to a final local because the inner Runnable can capture only effectively
            // final variables, and resposta is assigned in two branches.
            final Object resultado = resposta;
            principal.post(new Runnable()
            {
               public void run()
               {
                  // Stopped first in every outcome, so no path leaves the progress dialog up.
                  progresso.Stop();
                  // No request answers a RetornoDTO when it succeeds.
                  if (!(resultado instanceof RetornoDTO))
                     Retorno.onPostExecute(resultado);
                  else if (Erro != null)
                     Erro.onPostExecute((RetornoDTO) resultado);
                  else
                     Alerta.Erro(Contexto, ((RetornoDTO) resultado).Mensagem);
               }
            });
         }
      });
   }
}
