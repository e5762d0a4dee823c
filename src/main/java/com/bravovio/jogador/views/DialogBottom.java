/*
 * Shows a bottom sheet summarising a pule's bets. It lets the user expand, delete, edit or get a
 * voucher for each bet, and pay for the whole pule. Resumo builds one row per ApostaDTO,
 * recomputes the total, sizes the scroll area from a measured row height, and wires one shared
 * click listener to every button. That listener reports outcomes through OnListener.onOkClick with
 * a leading code (0 pay, 1 edit, 2 vale, 3 list or total refreshed), and the cancel listener calls
 * onCancelClick. The fields are shared between Resumo and its callbacks, and each call to Resumo
 * sets a fresh content view on the same dialog.
 */
package com.bravovio.jogador.views;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravovio.jogador.Alerta;
import com.bravovio.jogador.App;
import com.bravovio.jogador.R;
import com.bravovio.jogador.Utils;
import com.bravovio.jogador.databinding.DialogBottomApostasBinding;
import com.bravovio.jogador.databinding.ItemApostaBinding;
import com.bravovio.jogador.databinding.ItemResumoLoteriaBinding;
import com.bravovio.jogador.databinding.ItemResumoNumeroBinding;
import com.bravovio.jogador.entidade.ApostaDTO;
import com.bravovio.jogador.entidade.LoteriaDTO;
import com.bravovio.jogador.entidade.NumeroDTO;
import com.bravovio.jogador.entidade.PuleDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public final class DialogBottom
{
    private final Context Contexto;
    private final OnListener Listener;
    private final BottomSheetDialog BottomDialog;
    /**
     * Measured pixel height of one bet row; it stays 0 until the measuring Runnable posted in
     * Resumo runs.
     */
    private int TamItem = 0;
    /**
     * Current number of bets, kept in step with pule.Apostas after each deletion; row expand and
     * collapse read it to decide whether to resize the scroll area.
     */
    private int QtApostas = 0;
    /**
     * Weekday names loaded in Resumo and indexed by Calendar.DAY_OF_WEEK minus one, so Popula must
     * not run before Resumo has set it.
     */
    private String[] Semana;
    /**
     * Re-entry guard: set on the first click and cleared by each path that leaves the sheet open,
     * so a second tap while an alert is showing is ignored.
     */
    private boolean EmProgresso = false;
    /**
     * onOkClick receives a leading int code followed by optional extras; the click handler in
     * Resumo shows what each code carries.
     */
    public interface OnListener { void onOkClick(Object... Obj); void onCancelClick(); }

    public DialogBottom(Context Contexto, OnListener Listener)
    {
        this.Contexto = Contexto;
        this.Listener = Listener;

        BottomDialog = new BottomSheetDialog(Contexto);
        // Starts the sheet fully expanded instead of at its peek height.
        BottomDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Fills the detail area of one bet row with one chip per chosen number, the prize positions,
     * the date with its weekday, and one chip per lottery; Resumo calls it once per row, the first
     * time that row is expanded.
     */
    private void Popula(ItemApostaBinding item, ApostaDTO aposta)
    {
        for (NumeroDTO numero : aposta.Jogo.Numeros)
        {
            ItemResumoNumeroBinding itemNumero = ItemResumoNumeroBinding.inflate(LayoutInflater.from(Contexto));
            itemNumero.TvwNumero.setText(numero.Jogo);
            item.FltJogos.addView(itemNumero.getRoot());
        }

        // Premios holds one flag per prize position, and each position equal to 1 is shown by its
        // 1-based ordinal, so [1, 0, 1] becomes "1º   3º".
        List<String> Premios = new ArrayList<>();

        for (int i = 0; i < aposta.Jogo.Premios.size(); i++)
            if (aposta.Jogo.Premios.get(i) == 1)
                Premios.add(String.format("%sº", i + 1));

        item.TvwPremios.setText(TextUtils.join("   ", Premios));

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one: a Sunday bet
        // reads Semana[0], so the array needs seven names starting at Sunday.
        Calendar cal = Calendar.getInstance();
        cal.setTime(aposta.Data);

        item.TvwData.setText(String.format("%s %s", Utils.ToString(aposta.Data, "dd/MM"), Semana[cal.get(Calendar.DAY_OF_WEEK) - 1]));
        
        for (LoteriaDTO loteria : aposta.Loterias)
        {
            ItemResumoLoteriaBinding itemLoteria = ItemResumoLoteriaBinding.inflate(LayoutInflater.from(Contexto));
            itemLoteria.TvwLoteria.setText(loteria.Nome);
            item.FltLoterias.addView(itemLoteria.getRoot());
        }
    }
    
    /**
     * Builds and shows the summary for pule, overwriting pule.Total with the rounded sum of the
     * bet values and renumbering each bet's Index to its list position, which the delete handler
     * relies on to find its row.
     */
    public void Resumo(PuleDTO pule)
    {
        final DialogBottomApostasBinding bind = DialogBottomApostasBinding.inflate(LayoutInflater.from(Contexto));
        BottomDialog.setContentView(bind.getRoot());

        // Loaded before any row can be expanded, because Popula reads it.
        Semana = Contexto.getResources().getStringArray(R.array.Semana);

        final Animation AnimaAlpha = AnimationUtils.loadAnimation(Contexto, R.anim.fadein);
        bind.EdtBrinde.setText(pule.Brinde);

        // One listener serves both the sheet buttons and the per-row buttons; the per-row buttons
        // carry their ApostaDTO as the view tag.
        final View.OnClickListener Click = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (EmProgresso)
                    return;

                EmProgresso = true;

                switch (view.getId())
                {
                    case R.id.BtnVale:
                        // The voucher choice arrives as an index; the sheet closes and the
                        // listener gets code 2, that index and the bet.
                        Alerta.Vale(Contexto, new Alerta.OnListenerIndex()
                        {
                            public void onOkClick(int Index)
                            {
                                BottomDialog.cancel();
                                Listener.onOkClick(2, Index, view.getTag());
                            }

                            public void onCancelClick()
                            {
                                EmProgresso = false;
                            }
                        });

                        break;

                    // Closes the sheet and hands the bet to the listener with code 1.
                    case R.id.BtnEditar:
                        BottomDialog.cancel();
                        Listener.onOkClick(1, view.getTag());
                        break;

                    case R.id.BtnPagar:
                        // Payment is refused only when credit cannot cover the total and the total
                        // is below PixMinimo; with PixMinimo 5, a total of 3 and credit 2 this
                        // alert shows, while credit 3 lets it through.
                        if (pule.Total < App.Opcoes.PixMinimo && App.Jogador.Credito < pule.Total)
                        {
                            Alerta.Show(Contexto, String.format(Contexto.getString(R.string.ApostaDeveValores), Utils.ToString(App.Opcoes.PixMinimo)), R.string.Aviso, new Alerta.OnListenerOk()
                            {
                                public void onOkClick()
                                {
                                    EmProgresso = false;
                                }
                            });

                            return;
                        }
                        
                        // Same check against the upper limit: a total above PixMaximo still passes
                        // when credit covers it.
                        if (pule.Total > App.Opcoes.PixMaximo && App.Jogador.Credito < pule.Total)
                        {
                            Alerta.Show(Contexto, String.format(Contexto.getString(R.string.DepositoDeveValores), Utils.ToString(App.Opcoes.PixMaximo)), R.string.Aviso, new Alerta.OnListenerOk()
                            {
                                public void onOkClick()
                                {
                                    EmProgresso = false;
                                }
                            });

                            return;
                        }
                        
                        // An empty field clears the brinde and leaves txt empty for the
                        // confirmation; otherwise the value is run through Utils.Zeros with width
                        // 4, written back to the field, and txt becomes a bold label for the
                        // confirmation text.
                        String txt = bind.EdtBrinde.getText().toString();
                        
                        if (TextUtils.isEmpty(txt))
                            pule.Brinde = "";
                        else
                        {
                            pule.Brinde = Utils.Zeros(4, txt);
                            bind.EdtBrinde.setText(pule.Brinde);
                            txt = String.format("<b>%s %s</b>", Contexto.getString(R.string.Brinde), pule.Brinde);
                        }

                        // Only a Yes closes the sheet and reports code 0; a No clears the guard so
                        // the buttons respond again.
                        Alerta.Confirma(Contexto, R.string.ConfirmaAposta, pule.Total, txt, new Alerta.OnListenerSimNao()
                        {
                            public void onSimClick()
                            {
                                BottomDialog.cancel();
                                Listener.onOkClick(0);
                            }

                            public void onNaoClick()
                            {
                                EmProgresso = false;
                            }
                        });
                        
                        break;

                    case R.id.BtnExcluir:
                        final ApostaDTO apostaExcluida = (ApostaDTO)view.getTag();
                        
                        Alerta.Show(Contexto, String.format(Contexto.getString(R.string.DesejaExcluirJogo), Utils.ToString(apostaExcluida.Jogo.Valor)), 0, new Alerta.OnListenerSimNao()
                        {
                            public void onSimClick()
                            {
                                View linha;
                                
                                // Rows are tagged with the position assigned in Resumo, which
                                // equals aposta.Index, so the row is matched by tag rather than by
                                // its current position among the children.
                                for (int i = 0; i < bind.LltApostas.getChildCount(); i++)
                                {
                                    linha = bind.LltApostas.getChildAt(i);

                                    if (apostaExcluida.Index == (Integer)linha.getTag())
                                    {
                                        bind.LltApostas.removeView(linha);
                                        break;
                                    }
                                }
                                
                                // Subtracting through Utils.Round keeps Total in the same rounding
                                // as the sum built in Resumo.
                                pule.Apostas.remove(apostaExcluida);
                                pule.Total = Utils.Round(pule.Total - apostaExcluida.Jogo.Valor);

                                // Code 3 tells the listener the list and total changed.
                                Listener.onOkClick(3);

                                // Removing the last bet closes the sheet; otherwise the scroll
                                // height, brinde section, total and pay button are refreshed the
                                // same way Resumo set them.
                                if (pule.Apostas.isEmpty())
                                    BottomDialog.cancel();
                                else
                                {
                                    QtApostas = pule.Apostas.size();

                                    // With fewer than three rows the scroll area shrinks to fit
                                    // them; at three or more it keeps its three-row cap.
                                    if (QtApostas < 3)
                                        bind.SlvApostas.getLayoutParams().height = (QtApostas * TamItem);

                                    // Dropping below BrindeMinimo clears and hides the brinde
                                    // section.
                                    if (pule.Total < App.Opcoes.BrindeMinimo)
                                    {
                                        pule.Brinde = "";
                                        bind.EdtBrinde.setText("");
                                        bind.VwBrinde.setVisibility(View.GONE);
                                        bind.LltBrinde.setVisibility(View.GONE);
                                    }

                                    bind.TvwTotal.setText(String.format("R$ %s", Utils.ToString(pule.Total)));
                                    // Pay stays enabled for PIX players, or otherwise only while
                                    // credit covers the total: credit 10 allows a total of 10 but
                                    // not 12.
                                    bind.BtnPagar.setEnabled(App.Jogador.PIX || !(pule.Total > App.Jogador.Credito));
                                }
                                
                                EmProgresso = false;
                            }

                            public void onNaoClick()
                            {
                                EmProgresso = false;
                            }
                        });
                        
                        break;

                    case R.id.BtnApostas:
                        BottomDialog.cancel();
                        break;

                    case R.id.IgbBrinde:
                        // nextInt(9999) yields 0 to 9998; the result goes through Utils.Zeros with
                        // width 4, and the cursor is placed after the fourth character, which
                        // needs the text to be at least four long.
                        Random rand = new Random();
                        int n = rand.nextInt(9999);

                        bind.EdtBrinde.setText(Utils.Zeros(4, String.valueOf(n)));
                        bind.EdtBrinde.setSelection(4);

                        EmProgresso = false;
                        break;
                }
            }
        };
        
        // Total is rebuilt from the bets here, so any value the caller left in pule.Total is
        // discarded.
        QtApostas = pule.Apostas.size();
        pule.Total = 0;

        for (int i = 0; i < QtApostas; i++)
        {
            final ApostaDTO aposta = pule.Apostas.get(i);
            aposta.Index = i;
            
            pule.Total = Utils.Round(pule.Total + aposta.Jogo.Valor);
            
            final ItemApostaBinding item = ItemApostaBinding.inflate(LayoutInflater.from(Contexto));
            item.TvwSigla.setText(aposta.Jogo.TipoJogo.Sigla);
            item.TvwJogo.setText(aposta.Jogo.TipoJogo.Nome);
            
            // A true tag on the arrow marks a row whose details have not been built yet.
            item.ImgSeta.setTag(true);

            item.LltMostrar.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Expanding gives the scroll area room for three rows when fewer exist, so the
                    // opened details have space; collapsing restores the height fitted to the row
                    // count.
                    if (item.LltMais.getVisibility() == View.GONE)
                    {
                        if (QtApostas < 3)
                            bind.SlvApostas.getLayoutParams().height = (3 * TamItem);

                        item.ImgSeta.setImageResource(R.drawable.ic_keyboard_arrow_down);
                        item.LltMais.setVisibility(View.VISIBLE);
                        item.LltMais.startAnimation(AnimaAlpha);

                        // Details are built once, on the first expansion, and posted so they are
                        // added after the visibility change is handled.
                        if ((Boolean)item.ImgSeta.getTag())
                        {
                            item.ImgSeta.setTag(false);

                            item.LltMais.post(new Runnable()
                            {
                                public void run()
                                {
                                    Popula(item, aposta);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (QtApostas < 3)
                            bind.SlvApostas.getLayoutParams().height = (QtApostas * TamItem);

                        item.ImgSeta.setImageResource(R.drawable.ic_keyboard_arrow_right);
                        item.LltMais.setVisibility(View.GONE);
                    }
                }
            });

            // Each action button carries its bet as a tag, which the shared listener reads back.
            item.BtnExcluir.setTag(aposta);
            item.BtnEditar.setTag(aposta);
            item.BtnVale.setTag(aposta);

            item.BtnExcluir.setOnClickListener(Click);
            item.BtnEditar.setOnClickListener(Click);
            item.BtnVale.setOnClickListener(Click);
            
            item.TvwTotal.setText(String.format("R$ %s", Utils.ToString(aposta.Jogo.Valor)));

            // The row's own tag is its index, which the delete handler compares with aposta.Index.
            item.getRoot().setTag(i);

            bind.LltApostas.addView(item.getRoot());
        }

        // Item invisível usado apenas para medir a altura de uma aposta
        final ItemApostaBinding temp = ItemApostaBinding.inflate(LayoutInflater.from(Contexto));
        temp.getRoot().setVisibility(View.INVISIBLE);

        // The height is read in a posted Runnable, after the invisible row has been laid out, and
        // the scroll area is capped at three rows: five bets of 120 px give 360, two give 240. The
        // measuring row is then removed.
        temp.getRoot().post(new Runnable()
        {
            public void run()
            {
                TamItem = temp.getRoot().getHeight();

                if (QtApostas > 3)
                    bind.SlvApostas.getLayoutParams().height = (3 * TamItem);
                else
                    bind.SlvApostas.getLayoutParams().height = (QtApostas * TamItem);
                
                bind.LltApostas.removeView(temp.getRoot());
            }
        });

        bind.LltApostas.addView(temp.getRoot());
        
        // Reports code 3 once the total has been recomputed.
        Listener.onOkClick(3);
        bind.TvwTotal.setText(String.format("R$ %s", Utils.ToString(pule.Total)));

        // The brinde section is offered only when the total reaches BrindeMinimo; below it, any
        // stored brinde is cleared.
        if (pule.Total < App.Opcoes.BrindeMinimo)
        {
            pule.Brinde = "";
            bind.EdtBrinde.setText("");
            bind.VwBrinde.setVisibility(View.GONE);
            bind.LltBrinde.setVisibility(View.GONE);
        }
        else
        {
            bind.VwBrinde.setVisibility(View.VISIBLE);
            bind.LltBrinde.setVisibility(View.VISIBLE);
        }

        bind.IgbBrinde.setOnClickListener(Click);
        bind.BtnPagar.setOnClickListener(Click);
        bind.BtnApostas.setOnClickListener(Click);

        bind.BtnPagar.setEnabled(App.Jogador.PIX || !(pule.Total > App.Jogador.Credito));

        // Every exit from the sheet goes through cancel, so this runs each time and keeps the
        // brinde in its field in the pule.
        BottomDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pule.Brinde = bind.EdtBrinde.getText().toString();
                Listener.onCancelClick();
            }
        });

        BottomDialog.show();
    }
}
