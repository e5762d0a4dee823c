/*
 * Lists pules returned by ApostaTask for the range held in DataInicio and DataFinal, opens any of
 * them in a detail dialog, and runs a PIX payment flow for pules still to be paid. PopulaApostas
 * rebuilds one row per pule; a row tap goes through the Pules cache or a fresh fetch to the static
 * Pule renderer, and the pay button goes to Pagar. Pagar shows a QR code and stores Mid, which
 * VerificaPagamento polls until Mid is cleared or a reply ends the wait. MostraPule closes the
 * flow by clearing Mid, showing the pule and reloading the list. EmProgresso blocks a second Pagar
 * while one is running.
 */
package com.bravovio.jogador.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.bravovio.jogador.Alerta;
import com.bravovio.jogador.Linq;
import com.bravovio.jogador.R;
import com.bravovio.jogador.Utils;
import com.bravovio.jogador.databinding.DialogPuleApostaBinding;
import com.bravovio.jogador.databinding.DialogPuleBinding;
import com.bravovio.jogador.databinding.DialogPuleJogoBinding;
import com.bravovio.jogador.databinding.DialogQrcodeBinding;
import com.bravovio.jogador.databinding.ItemPuleBinding;
import com.bravovio.jogador.databinding.MinhasApostasBinding;
import com.bravovio.jogador.entidade.ApostaDTO;
import com.bravovio.jogador.entidade.JogoDTO;
import com.bravovio.jogador.entidade.LoteriaDTO;
import com.bravovio.jogador.entidade.NumeroDTO;
import com.bravovio.jogador.entidade.PuleDTO;
import com.bravovio.jogador.entidade.RetornoDTO;
import com.bravovio.jogador.tasks.ApostaTask;
import com.bravovio.jogador.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class MinhasApostas extends Fragment implements MenuProvider
{
   /**
    * View binding for the fragment layout, created in onCreateView; every list and refresh call
    * goes through it.
    */
   private MinhasApostasBinding Bind;
   /**
    * Taken from getContext() in onCreateView and used by all task, dialog and inflation calls
    * afterwards.
    */
   private Context Contexto;
   /**
    * Mid is the pule whose payment is being polled, and an empty value stops VerificaPagamento;
    * MidPagamento is the payment id sent with it on each poll.
    */
   private String Mid, MidPagamento;

   /**
    * Both bounds start at the current instant; Alerta.Filtro receives these same objects, and
    * PopulaApostas reads them after the filter's OK.
    */
   private final Calendar DataInicio = Calendar.getInstance();
   private final Calendar DataFinal = Calendar.getInstance();
   /**
    * True from the moment Pagar starts until its request answers, so a second tap on a pay button
    * is ignored.
    */
   private boolean EmProgresso = false;
   /**
    * Full pules fetched by Pule(String) during the current listing, so a second tap on the same
    * row renders without a new request; PopulaApostas empties it on every reload.
    */
   private final List<PuleDTO> Pules = new ArrayList<>();

   /**
    * Ends a payment flow: with Mid cleared, the pending VerificaPagamento check returns at its
    * next Mid test.
    */
   private void MostraPule(PuleDTO pule)
   {
      Mid = "";
      Alerta.Pule(Contexto, new Alerta.OnListenerInit()
      {
         @Override
         public void onInitClick(AlertDialog alertDialog, ViewBinding viewBinding)
         {
            // The pule already came back from the server, so it is rendered directly with no
            // fetch.
            Pule(Contexto, viewBinding, pule);
         }

         @Override
         public void onOpcaoClick()
         {
         }
      });
      // Broadcasts an intent with this action so receivers registered for it can react to the
      // finished payment.
      Contexto.sendBroadcast(new Intent("com.bravovio.jogador.entidade.Principal"));

      // Reloads the list so the paid pule's colour and pay button reflect its new state.
      PopulaApostas();
   }

   private void Pagar(String mid)
   {
      if (EmProgresso)
         return;

      EmProgresso = true;
      // The QR dialog is shown first, and the payment request starts only once its binding exists
      // in onInitClick.
      Alerta.QRCode(Contexto, new Alerta.OnListenerInit()
      {
         @Override
         public void onInitClick(AlertDialog alertDialog, ViewBinding viewBinding)
         {
            new ApostaTask(Contexto, new Task.CallBack()
            {
               @Override
               public void onPostExecute(Object result)
               {
                  final PuleDTO pule = (PuleDTO) result;
                  // An empty PIX string means no QR code is needed, so the pule is shown as final
                  // straight away.
                  if (TextUtils.isEmpty(pule.PIX))
                  {
                     alertDialog.dismiss();
                     MostraPule(pule);
                  }
                  else
                  {
                     final DialogQrcodeBinding binding = (DialogQrcodeBinding) viewBinding;

                     binding.IgvQRCode.setImageBitmap(Utils.QRCode(pule.PIX));
                     binding.BtnCopiar.setOnClickListener(new View.OnClickListener()
                     {
                        @Override
                        public void onClick(View v)
                        {
                           ClipboardManager clipboard = (ClipboardManager) Contexto.getSystemService(Context.CLIPBOARD_SERVICE);
                           clipboard.setPrimaryClip(ClipData.newPlainText("PIX", pule.PIX));
                           Alerta.Toast(Contexto, R.string.Copiado);
                        }
                     });
                     // Example: if Valor resolves to "Valor" and Total formats to "10,00", the
                     // text is "Valor: <b>R$ 10,00</b>", rendered as HTML.
                     final String valor = String.format("%s: <b>R$ %s</b>", Contexto.getString(R.string.Valor), Utils.ToString(pule.Total));
                     binding.TvwValor.setText(Utils.ToHtml(valor));
                     // Hides the progress layout and shows the QR layout only after the image and
                     // value are filled in.
                     binding.LltProcesso.setVisibility(View.GONE);
                     binding.LltQRCode.setVisibility(View.VISIBLE);

                     // Storing Mid and MidPagamento before VerificaPagamento is what makes its
                     // first check run instead of returning.
                     Mid = pule.Mid;
                     MidPagamento = pule.MidPagamento;
                     VerificaPagamento(alertDialog);
                  }
                  EmProgresso = false;
               }
            }, new Task.CallBackErro()
            {
               @Override
               public void onPostExecute(RetornoDTO retorno)
               {
                  Alerta.Erro(Contexto, retorno.Mensagem);
                  // The list is reloaded after an error so each row's state comes from the server
                  // again.
                  PopulaApostas();
                  EmProgresso = false;
                  alertDialog.dismiss();
               }
            }).Pagar(mid);
         }

         @Override
         public void onOpcaoClick()
         {
            // The dialog's option action only reloads the list; it does not touch Mid or
            // EmProgresso.
            PopulaApostas();
         }
      });
   }

   @SuppressLint("SetTextI18n")
   private void PopulaApostas()
   {
      // Clears the rows, the empty-state view and the Pules cache before the request, so the old
      // list is gone while the new one loads.
      Bind.SrlApostas.setRefreshing(true);
      Bind.FltApostas.removeAllViews();
      Bind.Include.LltNada.setVisibility(View.GONE);
      Pules.clear();

      new ApostaTask(Contexto, new Task.CallBack()
      {
         @Override
         public void onPostExecute(Object result)
         {
            Bind.SrlApostas.setRefreshing(false);

            final List<PuleDTO> pules = (List<PuleDTO>) result;

            // An empty result shows the "nothing" panel; otherwise one row is inflated per pule,
            // in the order received.
            if (pules.isEmpty())
               Bind.Include.LltNada.setVisibility(View.VISIBLE);
            else
               for (final PuleDTO pule : pules)
               {
                  // The new FrameLayout only supplies layout parameters for inflation; the row is
                  // attached later with addView.
                  final ItemPuleBinding binding = ItemPuleBinding.inflate(getLayoutInflater(), new FrameLayout(Contexto), false);

                  // The colour checks run in order: inactive gives red; active, receivable and not
                  // expired gives blue plus a pay button; otherwise any prize gives green. For
                  // example, an active, receivable, unexpired pule with Premios 5 is blue, not
                  // green.
                  if (!pule.Ativo)
                     binding.TvwPule.setTextColor(ContextCompat.getColor(Contexto, R.color.vermelho));
                  else if (pule.Receber && !pule.Vencida)
                  {
                     binding.TvwPule.setTextColor(ContextCompat.getColor(Contexto, R.color.azul));
                     binding.BtnPagar.setVisibility(View.VISIBLE);
                     binding.BtnPagar.setOnClickListener(new View.OnClickListener()
                     {
                        @Override
                        public void onClick(View v)
                        {
                           Pagar(pule.Mid);
                        }
                     });
                  }
                  else if (pule.Premios > 0)
                     binding.TvwPule.setTextColor(ContextCompat.getColor(Contexto, R.color.verde));

                  binding.TvwPule.setText(pule.Puli);
                  binding.TvwData.setText(Utils.ToString(pule.Registro, "dd/MM HH:mm"));
                  binding.TvwTotal.setText(Utils.ToHtml(String.format("%s <b>%s</b>", getString(R.string.Total).toUpperCase(), Utils.ToString(pule.Total))));
                  // The prize amount is shown in green only when above zero; zero is shown as
                  // plain text.
                  if (pule.Premios > 0)
                     binding.TvwPremio.setText(Utils.ToHtml(String.format("%s <font color='#008000'><b>%s</b></font>", getString(R.string.Premio).toUpperCase(), Utils.ToString(pule.Premios))));
                  else
                     binding.TvwPremio.setText(String.format("%s %s", getString(R.string.Premio).toUpperCase(), Utils.ToString(pule.Premios)));

                  binding.BtnPule.setOnClickListener(new View.OnClickListener()
                  {
                     @Override
                     public void onClick(View v)
                     {
                        // Looks up a pule already fetched with this Mid in Pules; when none is
                        // found, Pule(String) fetches it and adds it to the cache.
                        final PuleDTO dto = (PuleDTO) Linq.First(Pules, pule.Mid, "Mid");
                        if (dto == null)
                           Pule(pule.Mid);
                        else
                           Alerta.Pule(Contexto, new Alerta.OnListenerInit()
                           {
                              @Override
                              public void onInitClick(AlertDialog alertDialog, ViewBinding viewBinding)
                              {
                                 Pule(Contexto, viewBinding, dto);
                              }

                              @Override
                              public void onOpcaoClick()
                              {
                              }
                           });
                     }
                  });

                  Bind.FltApostas.addView(binding.getRoot());
               }
         }
      }, new Task.CallBackErro()
      {
         @Override
         public void onPostExecute(RetornoDTO retorno)
         {
            Bind.SrlApostas.setRefreshing(false);
            // Error code 2 restarts MainActivity and closes this activity; any other error only
            // stops the refresh spinner.
            if (retorno.Erro == 2)
            {
               startActivity(new Intent(Contexto, MainActivity.class));
               getActivity().finish();
            }
         }
      }).Pules(DataInicio.getTime(), DataFinal.getTime());
   }

   /**
    * Opens the detail dialog at once, then fetches the full pule by mid and renders it into the
    * dialog's binding.
    */
   private void Pule(String mid)
   {
      Alerta.Pule(Contexto, new Alerta.OnListenerInit()
      {
         @Override
         public void onInitClick(AlertDialog alertDialog, ViewBinding viewBinding)
         {
            new ApostaTask(Contexto, new Task.CallBack()
            {
               @Override
               public void onPostExecute(Object result)
               {
                  final PuleDTO dto = (PuleDTO) result;
                  Pule(Contexto, viewBinding, dto);
                  // Caching after rendering lets the next tap on this row in PopulaApostas skip
                  // the request.
                  Pules.add(dto);
               }
            }, new Task.CallBackErro()
            {
               @Override
               public void onPostExecute(RetornoDTO retorno)
               {
                  // On failure the half-filled dialog is closed before the error message is shown.
                  alertDialog.dismiss();
                  Alerta.Erro(Contexto, retorno.Mensagem);
               }
            }).Pule(mid);
         }

         @Override
         public void onOpcaoClick()
         {
         }
      });
   }

   // Consulta o pagamento a cada 8 segundos enquanto houver um Mid pendente
   private void VerificaPagamento(final AlertDialog alertDialog)
   {
      new Handler().postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            // Mid can be cleared during the 8-second wait by MostraPule or onDestroy, so an empty
            // value drops this check without a request.
            if (Mid.isEmpty())
               return;
            else
               new ApostaTask(Contexto, new Task.CallBack()
               {
                  @Override
                  public void onPostExecute(Object result)
                  {
                     // Mid is checked again because it may have been cleared while the Pago
                     // request was running.
                     if (Mid.isEmpty())
                        return;

                     final PuleDTO pule = (PuleDTO) result;
                     // No pule, or a non-empty Mid in the reply, ends the wait: the QR dialog closes and
                     // a pule, taken as paid, is shown; otherwise another poll is scheduled.
                     if (pule == null || !pule.Mid.isEmpty())
                     {
                        // Clearing EmProgresso here allows a new Pagar once the poll ends.
                        EmProgresso = false;
                        alertDialog.dismiss();
                        if (pule != null)
                           MostraPule(pule);
                     }
                     else
                        VerificaPagamento(alertDialog);
                  }
               }).Pago(Mid, MidPagamento);
         }
      }, 8000);
   }

   // <editor-fold defaultstate="collapsed" desc="MAIN">
   @Override
   public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
   {
      menuInflater.inflate(R.menu.minhas_apostas, menu);
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
   {
      Bind = MinhasApostasBinding.inflate(inflater, container, false);
      Contexto = getContext();

      // Tied to the view lifecycle with RESUMED, so the menu shows only while the view is resumed
      // and is removed with it.
      requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

      Bind.SrlApostas.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
      {
         @Override
         public void onRefresh()
         {
            // Pull-to-refresh reloads with the current date range.
            PopulaApostas();
         }
      });

      // The first load starts at view creation with both dates set to the creation instant unless
      // a filter has changed them.
      PopulaApostas();
      return Bind.getRoot();
   }

   @Override
   public void onDestroy()
   {
      // Clearing Mid stops a pending payment poll from sending another request after the fragment
      // is destroyed.
      Mid = "";
      super.onDestroy();
   }

   @Override
   public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
   {
      // The date menu item opens the filter on DataInicio and DataFinal and reloads on OK; false
      // is returned for every item, so no selection is reported as handled.
      if (menuItem.getItemId() == R.id.MnMaData)
         Alerta.Filtro(getActivity(), DataInicio, DataFinal, new Alerta.OnListenerOk()
         {
            @Override
            public void onOkClick()
            {
               PopulaApostas();
            }
         });
      return false;
   }
   // </editor-fold>

   @SuppressLint("SetTextI18n")
   public static void Pule(Context context, ViewBinding viewBinding, PuleDTO dto)
   {
      final DialogPuleBinding binding = (DialogPuleBinding) viewBinding;
      binding.TvwPule.setText(Utils.ToHtml(String.format("<b>P:</b> %s", dto.Puli)));
      binding.TvwData.setText(Utils.ToHtml(String.format("<b>D:</b> %s", Utils.ToString(dto.Registro, "dd/MM/yy"))));
      binding.TvwHora.setText(Utils.ToHtml(String.format("<b>H:</b> %s", Utils.ToString(dto.Registro, "HH:mm:ss"))));
      // Pagamento 'P' shows the Pix label; any other value shows the credit label.
      binding.TvwPagamento.setText(Utils.ToHtml(String.format("<b>P:</b> %s", context.getString(dto.Pagamento == 'P' ? R.string.Pix : R.string.Credito))));

      for (final ApostaDTO aposta : dto.Apostas)
      {
         final DialogPuleApostaBinding bindingaposta = DialogPuleApostaBinding.inflate(LayoutInflater.from(context));

         bindingaposta.TvwCorre.setText(String.format("%s %s", context.getString(R.string.CorreEm), Utils.ToString(aposta.Data, "dd/MM/yyyy")));

         final List<String> loterias = new ArrayList<>();
         for (final LoteriaDTO loteria : aposta.Loterias)
         {
            // A winning lottery is marked red only when the bet has more than one lottery; a
            // single winning lottery stays plain.
            if (loteria.Premio && aposta.Loterias.size() > 1)
               loterias.add(String.format("<font color='#CF0000'>%s</font>", loteria.Nome));
            else
               loterias.add(loteria.Nome);
         }
         bindingaposta.TvwLoterias.setText(Utils.ToHtml(TextUtils.join("/", loterias)));

         for (final JogoDTO jogo : aposta.Jogos)
         {
            final DialogPuleJogoBinding bindingjogo = DialogPuleJogoBinding.inflate(LayoutInflater.from(context));
            final List<String> pontos = new ArrayList<>();
            // Premios holds one flag per place; a 1 at index i adds place i+1, so [0, 1, 1] gives
            // "2º 3º".
            for (int i = 0; i < jogo.Premios.size(); i++)
            {
               if (jogo.Premios.get(i) == 1)
                  pontos.add(String.format("%sº", i + 1));
            }

            // Left-justified to five characters so sigla columns line up; "G" becomes "G" followed
            // by four spaces.
            bindingjogo.TvwEsq.setText(String.format("%-5s", jogo.TipoJogo.Sigla));
            bindingjogo.TvwDir.setText(TextUtils.join(" ", pontos));
            bindingaposta.TblJogos.addView(bindingjogo.getRoot());

            final List<String> numeros = new ArrayList<>();
            for (final NumeroDTO numero : jogo.Numeros)
            {
               String itemNumero;
               if (jogo.TipoJogo.Grupo)
               {
                  // Replaces each group number in the DTO's own list with its integer form, so
                  // "07" becomes "7"; a second render of a cached pule sees the same values.
                  for (int i = 0; i < numero.Lista.size(); i++)
                     numero.Lista.set(i, String.valueOf(Integer.parseInt(numero.Lista.get(i))));

                  itemNumero = TextUtils.join("-", numero.Lista);
               }
               else if (jogo.TipoJogo.Sigla.equals("MEGA"))
                  itemNumero = String.format("%s<br /><br />6º Gr. %s", TextUtils.join("-", numero.Lista.subList(0, numero.Lista.size() - 1)), numero.Lista.get(numero.Lista.size() - 1));
               else
               {
                  // Two-character games join with "-" and others with nothing, so ["1","2","3"]
                  // becomes "1-2-3" or "123".
                  final String separador = jogo.TipoJogo.Caracteres == 2 ? "-" : "";
                  itemNumero = TextUtils.join(separador, numero.Lista);
               }

               if (numero.Premio)
                  itemNumero = String.format("<font color='#CF0000'>%s</font>", itemNumero);
               numeros.add(itemNumero);
            }

            // With two-character games each number gets its own row, and a divider line is added
            // before every row except the first; other games put all numbers in one
            // space-separated row.
            if (jogo.TipoJogo.Caracteres == 2)
               for (int i = 0; i < numeros.size(); i++)
               {
                  final DialogPuleJogoBinding bindingnumero = DialogPuleJogoBinding.inflate(LayoutInflater.from(context));
                  if (i > 0)
                  {
                     bindingaposta.TblJogos.addView(LayoutInflater.from(context).inflate(R.layout.dialog_pule_linha, null));
                     bindingnumero.TvwDir.setText(Utils.ToHtml(numeros.get(i)));
                  }
                  else
                     bindingnumero.TvwDir.setText(Utils.ToHtml(numeros.get(i)));
                  bindingaposta.TblJogos.addView(bindingnumero.getRoot());
               }
            else
            {
               final DialogPuleJogoBinding bindingnumero = DialogPuleJogoBinding.inflate(LayoutInflater.from(context));
               bindingnumero.TvwDir.setText(Utils.ToHtml(TextUtils.join(" ", numeros)));
               bindingaposta.TblJogos.addView(bindingnumero.getRoot());
            }

            // Every game ends with a bold, right-aligned row holding its value.
            final DialogPuleJogoBinding bindingvalor = DialogPuleJogoBinding.inflate(LayoutInflater.from(context));
            bindingvalor.TvwDir.setTypeface(bindingvalor.TvwDir.getTypeface(), Typeface.BOLD);
            bindingvalor.TvwDir.setGravity(Gravity.RIGHT);
            bindingvalor.TvwDir.setText(Utils.ToString(jogo.Valor));
            bindingaposta.TblJogos.addView(bindingvalor.getRoot());
         }
         binding.LltApostas.addView(bindingaposta.getRoot());
      }

      binding.TvwTotal.setText(Utils.ToHtml(String.format("%s <b>%s</b>", context.getString(R.string.Total).toUpperCase(), Utils.ToString(dto.Total))));
      // The gift line and its divider are shown only when Brinde is non-empty, in red when
      // PremioBrinde is set.
      if (!TextUtils.isEmpty(dto.Brinde))
      {
         String brindestr;
         if (dto.PremioBrinde)
            brindestr = String.format("%s <font color='#CF0000'>%s</font>", context.getString(R.string.Brinde), dto.Brinde);
         else
            brindestr = String.format("%s %s", context.getString(R.string.Brinde), dto.Brinde);

         binding.TvwBrinde.setText(Utils.ToHtml(brindestr));
         binding.TvwBrinde.setVisibility(View.VISIBLE);
         binding.TvwBrindeBarra.setVisibility(View.VISIBLE);
      }
      // Results and prizes stay hidden unless there are results or the prize total is above zero.
      if (!dto.Resultados.isEmpty())
      {
         binding.TvwResultado.setText(TextUtils.join(" ", dto.Resultados));
         binding.TvwResultado.setVisibility(View.VISIBLE);
         binding.TvwResultadoBarra.setVisibility(View.VISIBLE);
      }
      if (dto.Premios > 0)
      {
         binding.TvwPremio.setText(String.format("%s %s", context.getString(R.string.Premios), Utils.ToString(dto.Premios)));
         binding.TvwPremio.setVisibility(View.VISIBLE);
         binding.TvwPremioBarra.setVisibility(View.VISIBLE);
      }

      // The dialog shows its spinner until this point; the content appears only after every row is
      // built.
      binding.CpiProgresso.setVisibility(View.GONE);
      binding.LltPule.setVisibility(View.VISIBLE);
   }
}
