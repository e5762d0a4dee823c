/*
 * Robolectric tests of the DialogBottom sheet that sums up a pule, plus DialogProgresso's delay
 * and Utils' formatting. Pule builds pules in memory. Abre opens the sheet with a listener that
 * records every onOkClick argument array in Escolhas and counts onCancelClick in Fechados. Clica
 * presses a button, returns the text of the confirmation it raised and answers it. App.Opcoes and
 * App.Jogador are static, so each test sets the values it relies on.
 */
package com.bravovio.jogador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bravovio.jogador.entidade.ApostaDTO;
import com.bravovio.jogador.entidade.JogoDTO;
import com.bravovio.jogador.entidade.LoteriaDTO;
import com.bravovio.jogador.entidade.NumeroDTO;
import com.bravovio.jogador.entidade.PuleDTO;
import com.bravovio.jogador.entidade.TipoJogoDTO;
import com.bravovio.jogador.views.DialogBottom;
import com.bravovio.jogador.views.DialogProgresso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class DialogBottomTest
{
   /**
    * A bare AppCompatActivity is enough to host the sheet, and no server is involved.
    */
   private final AppCompatActivity Activity = Robolectric.setupActivity(AppCompatActivity.class);
   /**
    * Every onOkClick argument array, oldest first; the tests check the first element of each.
    */
   private final List<Object[]> Escolhas = new ArrayList<>();
   /**
    * Counts onCancelClick, which the sheet reports once its last bet is deleted.
    */
   private int Fechados = 0;
   /**
    * The sheet opened by the latest Abre, where views are looked up.
    */
   private Dialog Folha;

   // Bets of the given values, each a game "01-02" won at the 1st and 3rd prizes, on a Sunday at PT and FED.
   private static PuleDTO Pule(double... valores)
   {
      final PuleDTO pule = new PuleDTO();
      for (double valor : valores)
      {
         final ApostaDTO aposta = new ApostaDTO();
         // GregorianCalendar months count from zero; the TvwData assertion expects the day and
         // weekday this fixed date gives.
         aposta.Data = new GregorianCalendar(2026, 11, 13).getTime();
         aposta.Jogo = new JogoDTO();
         aposta.Jogo.TipoJogo = new TipoJogoDTO();
         aposta.Jogo.Valor = valor;
         // One flag per prize position, shown in the row as "1º   3º".
         aposta.Jogo.Premios = Arrays.asList(1, 0, 1);
         aposta.Jogo.Numeros.add(new NumeroDTO());
         aposta.Jogo.Numeros.get(0).Jogo = "01-02";
         for (String nome : new String[] { "PT", "FED" })
         {
            aposta.Loterias.add(new LoteriaDTO());
            aposta.Loterias.get(aposta.Loterias.size() - 1).Nome = nome;
         }
         pule.Apostas.add(aposta);
      }
      return pule;
   }

   private void Abre(PuleDTO pule)
   {
      // A new sheet on each call; Resumo fills it from pule, and the looper run that follows puts
      // it on screen.
      new DialogBottom(Activity, new DialogBottom.OnListener()
      {
         public void onOkClick(Object... Obj)
         {
            Escolhas.add(Obj);
         }

         public void onCancelClick()
         {
            Fechados++;
         }
      }).Resumo(pule);
      shadowOf(Looper.getMainLooper()).idle();
      Folha = ShadowDialog.getLatestDialog();
   }

   private <T extends View> T Ver(int id)
   {
      return Folha.findViewById(id);
   }

   // The sheet's own total, not a row's.
   private String Total()
   {
      // Each bet row has a TvwTotal too, so the search runs only among the sheet's own children,
      // the siblings of SlvApostas.
      final ViewGroup folha = (ViewGroup) Ver(R.id.SlvApostas).getParent();
      // No end condition: a sheet without its own TvwTotal throws once getChildAt returns null.
      for (int i = 0; ; i++)
         if (folha.getChildAt(i).getId() == R.id.TvwTotal)
            return ((TextView) folha.getChildAt(i)).getText().toString();
   }

   private View Linha(int linha, int id)
   {
      // The rows are the children of LltApostas, in bet order.
      return ((ViewGroup) Ver(R.id.LltApostas)).getChildAt(linha).findViewById(id);
   }

   private static String Clica(View botao, int resposta)
   {
      // The click raises a confirmation AlertDialog, and the looper run lets it show before it is
      // read.
      botao.performClick();
      shadowOf(Looper.getMainLooper()).idle();
      final AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
      // Read before answering, since pressing the button closes it.
      final String texto = Apoio.Textos(alerta.getWindow().getDecorView());
      alerta.getButton(resposta).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      return texto;
   }

   @Test
   public void ResumeEExcluiAsApostas()
   {
      // 3.3 is above BrindeMinimo 3, so the brinde is kept at first.
      App.Opcoes.BrindeMinimo = 3;
      final PuleDTO pule = Pule(1.1, 2.2);
      // Total 99 does not match the bets; the sheet sets it to 1.1 + 2.2.
      pule.Total = 99;
      pule.Brinde = "0427";
      Abre(pule);

      // Compared with delta 0: in double 1.1 + 2.2 is 3.3000000000000003, so the sheet must round
      // the sum to cents.
      assertEquals(3.3, pule.Total, 0);
      assertEquals("R$ 3,30", Total());
      assertEquals(View.VISIBLE, Ver(R.id.LltBrinde).getVisibility());
      assertEquals("0427", ((EditText) Ver(R.id.EdtBrinde)).getText().toString());
      assertEquals(3, Escolhas.get(0)[0]);
      assertEquals(2, ((ViewGroup) Ver(R.id.LltApostas)).getChildCount());

      // Rows start collapsed, and LltMostrar opens their details in LltMais.
      Linha(0, R.id.LltMostrar).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(View.VISIBLE, Linha(0, R.id.LltMais).getVisibility());
      // substring(0, 7) drops the colour Apoio.Textos appends and keeps "01-02 #".
      assertEquals("01-02 #", Apoio.Textos(Linha(0, R.id.FltJogos)).substring(0, 7));
      assertEquals("1º   3º", ((TextView) Linha(0, R.id.TvwPremios)).getText().toString());
      assertEquals("13/12 Dom", ((TextView) Linha(0, R.id.TvwData)).getText().toString());
      assertEquals(2, ((ViewGroup) Linha(0, R.id.FltLoterias)).getChildCount());

      // The first bet goes, then the second, whose row now stands first.
      assertTrue(Clica(Linha(0, R.id.BtnExcluir), DialogInterface.BUTTON_POSITIVE).contains("R$ 1,10"));
      assertEquals(1, ((ViewGroup) Ver(R.id.LltApostas)).getChildCount());
      // Checked with a small tolerance, unlike the total on opening.
      assertEquals(2.2, pule.Total, 1e-9);
      assertEquals("R$ 2,20", Total());
      // 2.2 is below BrindeMinimo 3, so the brinde box hides and pule.Brinde is emptied.
      assertEquals(View.GONE, Ver(R.id.LltBrinde).getVisibility());
      assertEquals("", pule.Brinde);

      // Deleting the last bet closes the sheet and counts one cancel.
      Clica(Linha(0, R.id.BtnExcluir), DialogInterface.BUTTON_POSITIVE);
      assertTrue(pule.Apostas.isEmpty());
      assertFalse(Folha.isShowing());
      assertEquals(1, Fechados);
      assertEquals("", pule.Brinde);
   }

   @Test
   public void PagaEditaEPedeVale()
   {
      // Total 3 lies below PixMinimo 5, so a PIX charge is raised to 5.
      App.Opcoes.PixMinimo = 5;
      App.Opcoes.PixMaximo = 10;
      App.Jogador.Credito = 0;
      App.Jogador.PIX = false;
      final PuleDTO pule = Pule(1, 2);
      Abre(pule);
      // Credit 0 and no PIX cannot pay 3; each change needs Abre again because the button state is
      // set when the sheet is built.
      assertFalse(Ver(R.id.BtnPagar).isEnabled());
      App.Jogador.Credito = 3;
      Abre(pule);
      assertTrue(Ver(R.id.BtnPagar).isEnabled());

      App.Jogador.Credito = 0;
      App.Jogador.PIX = true;
      Abre(pule);
      assertTrue(Ver(R.id.BtnPagar).isEnabled());
      // Credit 0 with PIX: the confirmation shows the clamped charge R$ 5,00, not the total.
      assertTrue(Clica(Ver(R.id.BtnPagar), DialogInterface.BUTTON_POSITIVE).contains("R$ 5,00"));
      App.Opcoes.PixMinimo = 1;
      App.Opcoes.PixMaximo = 2;
      // PixMaximo 2 now caps the total of 3 at R$ 2,00, and the limits are read at each click
      // without reopening.
      assertTrue(Clica(Ver(R.id.BtnPagar), DialogInterface.BUTTON_POSITIVE).contains("R$ 2,00"));

      // IgbBrinde fills EdtBrinde with four digits.
      Ver(R.id.IgbBrinde).performClick();
      assertTrue(((EditText) Ver(R.id.EdtBrinde)).getText().toString().matches("\\d{4}"));
      ((EditText) Ver(R.id.EdtBrinde)).setText("7");
      App.Opcoes.PixMaximo = 10;
      // Total 3 now lies within 1..10, so the charge is the total; the typed "7" is padded to 0007
      // on paying.
      assertTrue(Clica(Ver(R.id.BtnPagar), DialogInterface.BUTTON_POSITIVE).contains("R$ 3,00\nBrinde 0007"));
      assertEquals(0, Escolhas.get(Escolhas.size() - 1)[0]);
      assertEquals("0007", pule.Brinde);

      Abre(pule);
      // Editing reports 1 and the bet of that row.
      Linha(1, R.id.BtnEditar).performClick();
      assertEquals(Arrays.asList(1, pule.Apostas.get(1)), Arrays.asList(Escolhas.get(Escolhas.size() - 1)));

      Abre(pule);
      // The Vale list opens; picking its third item reports 2, then the list position 2, then the
      // bet.
      Linha(0, R.id.BtnVale).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
      assertEquals(Arrays.asList(2, 2, pule.Apostas.get(0)), Arrays.asList(Escolhas.get(Escolhas.size() - 1)));

      Abre(pule);
      ((EditText) Ver(R.id.EdtBrinde)).setText("0427");
      // Leaving through BtnApostas keeps the typed brinde on the pule.
      Ver(R.id.BtnApostas).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("0427", pule.Brinde);

      // Below the brinde minimum the brinde held from before is not paid.
      App.Opcoes.BrindeMinimo = 4;
      Abre(pule);
      assertFalse(Clica(Ver(R.id.BtnPagar), DialogInterface.BUTTON_POSITIVE).contains("Brinde"));
      // The brinde is cleared on the pule too, not only left out of the message.
      assertEquals("", pule.Brinde);
   }

   @Test
   public void ProgressoSoDepoisDe300ms()
   {
      // Stopped at once, so no dialog ever appears within a second.
      new DialogProgresso(Activity).Stop();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertNull(ShadowDialog.getLatestDialog());

      final DialogProgresso progresso = new DialogProgresso(Activity);
      // After 300 ms the dialog is showing, and Stop hides it at once.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      final Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      progresso.Stop();
      assertFalse(dialog.isShowing());
   }

   @Test
   public void FormataValores()
   {
      // Thousands grouped with dots, two decimals after a comma.
      assertEquals("1.234.567,50", Utils.ToString(1234567.5));
      // The 0 before the decimal point in the pattern keeps the leading zero.
      assertEquals("0,05", Utils.ToString(0.05));
      assertEquals("0007", Utils.Zeros(4, "7"));
      assertEquals("12345", Utils.Zeros(4, "12345"));
      // 0.1 + 0.2 is 0.30000000000000004 in double, and Round makes it exactly 0.3.
      assertEquals(0.3, Utils.Round(0.1 + 0.2), 0);
   }
}
