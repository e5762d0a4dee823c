/*
 * Robolectric tests of the launch screen against the stub server. Each test writes the player and
 * pules into a fresh data file, starts MainActivity and waits for its requests. Pule builds a
 * pule's JSON and takes its registration from Task.Json, so dates match the app's own format.
 * Troca restarts the server with new data in the middle of a test, and Fecha stops whichever
 * server is current.
 */
package com.bravovio.jogador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravovio.jogador.activity.MainActivity;
import com.bravovio.jogador.entidade.PuleDTO;
import com.bravovio.jogador.tasks.Task;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public final class MinhasApostasTest
{
   // A group game, a two-character game with two numbers (the second one won) and a MEGA.
   private static final String JOGOS = "{'TipoJogo':{'Sigla':'G','Grupo':true,'Caracteres':2},'Numeros':[{'Lista':['07','18']}],'Premios':[0,1,1],'Valor':1},"
      + "{'TipoJogo':{'Sigla':'D','Caracteres':2},'Numeros':[{'Lista':['27']},{'Lista':['18'],'Premio':true}],'Premios':[1],'Valor':2},"
      + "{'TipoJogo':{'Sigla':'MEGA','Caracteres':2},'Numeros':[{'Lista':['04','11','25','33','47','58','12']}],'Premios':[],'Valor':3}";

   /**
    * Replaced by Troca; Fecha stops whichever one is current after each test.
    */
   private Servidor Servidor;
   private MainActivity Activity;

   // A pule registered at noon dias days ago, of total 6.
   private static String Pule(String mid, int dias, boolean ativo, boolean receber, double premios)
   {
      // Set to 12:00 so the row time is known; ListaAsPulesDoDia expects " 12:00".
      final Calendar dia = Calendar.getInstance();
      dia.set(Calendar.HOUR_OF_DAY, 12);
      dia.set(Calendar.MINUTE, 0);
      dia.add(Calendar.DAY_OF_MONTH, -dias);
      // Task.Json writes the date as a quoted string in the app's format, so it drops straight
      // into the JSON.
      final String registro = Task.Json.toJson(dia.getTime());
      // %1$s and %2$s reuse mid and registro, so Puli is "N" followed by mid and the bet's day
      // equals the registration; %b writes true or false.
      return String.format(Locale.US, "{'Mid':'%s','Puli':'N%1$s','Registro':%s,'Total':6,'Premios':%s,'Ativo':%b,'Receber':%b,'Pagamento':'P','Brinde':'0427',"
         + "'Resultados':['1º 4527','2º 0318'],'Apostas':[{'Data':%2$s,'Loterias':[{'Nome':'PT','Premio':true},{'Nome':'FED'}],'Jogos':[%s]}]}", mid, registro, premios, ativo, receber, JOGOS);
   }

   private void Abre(double credito, String... pules) throws Exception
   {
      // New data and a new server come before the activity, which requests its pules on creation;
      // Espera waits for that.
      Servidor = Apoio.ServidorCom(String.format(Locale.US, "{'Jogador':{'Credito':%s},'Pules':[%s]}", credito, String.join(",", pules)));
      Activity = Robolectric.setupActivity(MainActivity.class);
      Apoio.Espera();
   }

   // The data changes on the server's side: it starts again with other pules.
   private void Troca(String... pules) throws Exception
   {
      // Stopped first so the new server can take the same port.
      Servidor.Para();
      Servidor = Apoio.ServidorCom(String.format("{'Jogador':{'Credito':0},'Pules':[%s]}", String.join(",", pules)));
   }

   @After
   public void Fecha()
   {
      Servidor.Para();
   }

   private ViewGroup Linhas()
   {
      // FltApostas holds one row per pule shown.
      return Activity.findViewById(R.id.FltApostas);
   }

   private View Linha(int linha, int id)
   {
      return Linhas().getChildAt(linha).findViewById(id);
   }

   private static String Dialogo()
   {
      // The text of the newest dialog, as Apoio.Textos flattens it.
      return Apoio.Textos(ShadowDialog.getLatestDialog().getWindow().getDecorView());
   }

   private static void Clica(int botao)
   {
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void ListaAsPulesDoDia() throws Exception
   {
      // a is inactive, b active and to be received, c active with a prize, d from yesterday.
      Abre(0, Pule("a", 0, false, false, 0), Pule("b", 0, true, true, 0), Pule("c", 0, true, false, 1234.5), Pule("d", 1, true, true, 0));

      // d is left out because the screen starts on today's pules.
      assertEquals(3, Linhas().getChildCount());
      assertEquals(View.GONE, Activity.findViewById(R.id.LltNada).getVisibility());
      // The Puli colour expected per row, in order: vermelho for a, azul for b, verde for c.
      final int[] cores = { R.color.vermelho, R.color.azul, R.color.verde };
      for (int i = 0; i < 3; i++)
      {
         final TextView puli = (TextView) Linha(i, R.id.TvwPule);
         assertEquals("N" + "abc".charAt(i), puli.getText().toString());
         assertEquals(ContextCompat.getColor(Activity, cores[i]), puli.getCurrentTextColor());
         // The pay button shows only on b, the pule that is both active and to be received.
         assertEquals(i == 1 ? View.VISIBLE : View.GONE, Linha(i, R.id.BtnPagar).getVisibility());
         assertEquals(Utils.ToString(new Date(), "dd/MM") + " 12:00", ((TextView) Linha(i, R.id.TvwData)).getText().toString());
         assertEquals("TOTAL 6,00", ((TextView) Linha(i, R.id.TvwTotal)).getText().toString());
      }
      // The prize in pt-BR format: 1234.5 shows as 1.234,50.
      assertEquals("PRÊMIO 1.234,50", ((TextView) Linha(2, R.id.TvwPremio)).getText().toString());

      final View antes = Linhas().getChildAt(0);
      // The refresh listener is read from the private mListener field, so a refresh can be fired
      // without a swipe gesture.
      final java.lang.reflect.Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
      ouvinte.setAccessible(true);
      ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(Activity.findViewById(R.id.SrlApostas))).onRefresh();
      Apoio.Espera();
      assertEquals(3, Linhas().getChildCount());
      // The rows are rebuilt rather than reused: the count is the same but the first view is new.
      assertFalse(antes == Linhas().getChildAt(0));
   }

   // Picks from the day inicio days ago to the day fim days ago in the filter.
   private void Filtra(int inicio, int fim) throws Exception
   {
      shadowOf(Activity).clickMenuItem(R.id.MnMaData);
      // The start day first, then the end day, each counted in days before today.
      for (int dias : new int[] { inicio, fim })
      {
         final Calendar dia = Calendar.getInstance();
         dia.add(Calendar.DAY_OF_MONTH, -dias);
         Apoio.Data(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
      }
      Apoio.Espera();
   }

   @Test
   public void FiltraPelasDatas() throws Exception
   {
      Abre(0, Pule("a", 0, true, false, 0), Pule("b", 2, true, false, 0));

      // Yesterday alone holds neither pule, since a is today's and b is two days old.
      Filtra(1, 1);
      // An empty result shows the LltNada notice.
      assertEquals(0, Linhas().getChildCount());
      assertEquals(View.VISIBLE, Activity.findViewById(R.id.LltNada).getVisibility());

      // From two days ago to yesterday takes only b.
      Filtra(2, 1);
      assertEquals(1, Linhas().getChildCount());
      assertEquals("Nb", ((TextView) Linha(0, R.id.TvwPule)).getText().toString());
      assertEquals(View.GONE, Activity.findViewById(R.id.LltNada).getVisibility());
   }

   @Test
   public void AbreAPule() throws Exception
   {
      Abre(0, Pule("a", 0, true, false, 0), Pule("b", 0, true, false, 5));
      // Opens the second row's pule, which is fetched whole from the server.
      Linha(1, R.id.BtnPule).performClick();
      Apoio.Espera();

      final String pule = Dialogo();
      // Lines the pule dialog must contain: the header, payment, lottery names, games with their
      // prize positions, numbers, brinde, results and totals.
      for (String linha : new String[] { "P: Nb", "D: " + Utils.ToString(new Date(), "dd/MM/yy"), "P: Pix", "Corre em " + Utils.ToString(new Date(), "dd/MM/yyyy"), "PT/FED",
         "G     #", "2º 3º", "7-18", "D     #", "27 #", "18 #", "04-11-25-33-47-58\n\n6º Gr. 12", "Brinde 0427", "1º 4527 2º 0318", "Prêmios 5,00", "TOTAL 6,00" })
         assertTrue(linha + " in " + pule, pule.contains(linha));
      // One row per two-character number, a line between them: the D game's two numbers, not the G's or MEGA's single ones.
      assertEquals(1, pule.split("\n- - ").length - 1);
      Clica(DialogInterface.BUTTON_POSITIVE);

      // Opened again with the server gone: it comes from the cache.
      Servidor.Para();
      // The cached pule must render exactly as before.
      Linha(1, R.id.BtnPule).performClick();
      Apoio.Espera();
      assertEquals(pule, Dialogo());
      Clica(DialogInterface.BUTTON_POSITIVE);

      // Row 0 is still a, which was never opened and so is not cached; the new server lacks it and
      // answers with the not-found message.
      Troca(Pule("b", 0, true, false, 5));
      Linha(0, R.id.BtnPule).performClick();
      Apoio.Espera();
      assertTrue(Dialogo().contains("Pule não encontrada"));

      final PuleDTO a = new PuleDTO(), b = new PuleDTO();
      a.Mid = "a";
      b.Mid = "b";
      // Linq.First compares the public Mid field with equals and returns the item itself.
      assertSame(b, Linq.First(Arrays.asList(a, b), "b", "Mid"));
      assertNull(Linq.First(Arrays.asList(a, b), "c", "Mid"));
   }

   @Test
   public void PagaComCredito() throws Exception
   {
      // Credit 10 covers the total of 6, so paying uses credit and shows the paid pule.
      Abre(10, Pule("a", 0, true, true, 0));
      Linha(0, R.id.BtnPagar).performClick();
      Apoio.Espera();

      assertTrue(Dialogo().contains("P: Crédito"));
      // Once the pule is paid, its pay button hides.
      assertEquals(View.GONE, Linha(0, R.id.BtnPagar).getVisibility());
   }

   @Test
   public void PagaPorPix() throws Exception
   {
      // Credit 1 falls short of 6, so paying raises a PIX charge shown as a QR code.
      Abre(1, Pule("a", 0, true, true, 0));
      Linha(0, R.id.BtnPagar).performClick();
      Apoio.Espera();

      final Dialog qrcode = ShadowDialog.getLatestDialog();
      assertTrue(((ImageView) qrcode.findViewById(R.id.IgvQRCode)).getDrawable() instanceof BitmapDrawable);
      assertEquals("Valor: R$ 6,00", ((TextView) qrcode.findViewById(R.id.TvwValor)).getText().toString());
      qrcode.findViewById(R.id.BtnCopiar).performClick();
      final String pix = ((ClipboardManager) Activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
      // The copied PIX text carries the pule's Mid between colons.
      assertTrue(pix, pix.contains(":a:"));

      // Eight seconds of main-looper time let any timed check run; while the charge is unpaid the
      // dialog stays.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
      Apoio.Espera();
      assertTrue(qrcode.isShowing());

      // Marks a's charge as paid on the stub, so the next check closes the QR dialog and shows the
      // pule.
      Servidor.Confirma("a");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
      Apoio.Espera();
      assertFalse(qrcode.isShowing());
      assertTrue(Dialogo().contains("P: Pix"));
   }

   @Test
   public void MostraOErroDoPagamento() throws Exception
   {
      Abre(0, Pule("a", 0, true, true, 0));
      // The same pule, now Vencida, only on the server side; the row still offers payment until
      // the server answers.
      Troca(Pule("a", 0, true, true, 0).replace("'Receber'", "'Vencida':true,'Receber'"));
      Linha(0, R.id.BtnPagar).performClick();
      Apoio.Espera();

      // The server's refusal, which mentions venceu, is shown, and the row loses its pay button.
      assertTrue(Dialogo().contains("venceu"));
      assertEquals(View.GONE, Linha(0, R.id.BtnPagar).getVisibility());
   }

   @Test
   public void VoltaAoInicioQuandoASessaoTermina() throws Exception
   {
      // The data has no Jogador, and the screen treats the session as over: it starts MainActivity
      // again and finishes.
      Servidor = Apoio.ServidorCom("{'Pules':[]}");
      Activity = Robolectric.setupActivity(MainActivity.class);
      Apoio.Espera();

      assertEquals(MainActivity.class.getName(), shadowOf(Activity).getNextStartedActivity().getComponent().getClassName());
      assertTrue(Activity.isFinishing());
   }
}
