/*
 * Builds every dialog the screens use on top of AlertDialog.Builder and DatePickerDialog, and
 * reports each outcome through one of the small listener interfaces declared here. Builder is the
 * shared base for the alerts. Init shows a layout inflated through a view binding and only then
 * hands the live dialog to the caller to fill. Filtro chains two date pickers. The Show overloads
 * and Confirma render their message as HTML through Utils.ToHtml.
 */
package com.bravovio.jogador;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.viewbinding.ViewBinding;

import com.bravovio.jogador.databinding.DialogPuleBinding;
import com.bravovio.jogador.databinding.DialogQrcodeBinding;

import java.util.Calendar;

/**
 * The app's dialogs. None is cancelable, so every way out goes through a button and its listener.
 */
public final class Alerta
{
   /**
    * onInitClick runs once, right after the dialog is shown; onOpcaoClick runs when its Fechar
    * button is pressed.
    */
   public interface OnListenerInit { void onInitClick(AlertDialog alertDialog, ViewBinding viewBinding); void onOpcaoClick(); }
   public interface OnListenerOk { void onOkClick(); }
   /**
    * Index is the position of the chosen item in the list the dialog shows.
    */
   public interface OnListenerIndex { void onOkClick(int Index); void onCancelClick(); }
   public interface OnListenerSimNao { void onSimClick(); void onNaoClick(); }

   /**
    * A titulo of 0 means no title, since 0 is never a valid resource id; mensagem is null when the
    * dialog shows a list or a custom view instead.
    */
   private static AlertDialog.Builder Builder(Context context, CharSequence mensagem, int titulo)
   {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false).setMessage(mensagem);
      if (titulo != 0)
         builder.setTitle(titulo);
      return builder;
   }

   // Shows the binding's view and hands dialog and binding to onInitClick, which fills it.
   private static void Init(Context context, ViewBinding binding, OnListenerInit listener)
   {
      // Pressing Fechar calls onOpcaoClick, and the dialog closes as any AlertDialog button closes
      // it.
      final AlertDialog alertDialog = Builder(context, null, 0).setView(binding.getRoot()).setPositiveButton(R.string.Fechar, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            listener.onOpcaoClick();
         }
      }).show();
      // Called only after show(), so the listener gets a live AlertDialog it can keep and dismiss
      // later, as the QR code dialog is closed once a payment is confirmed.
      listener.onInitClick(alertDialog, binding);
   }

   public static void Pule(Context context, OnListenerInit listener)
   {
      Init(context, DialogPuleBinding.inflate(LayoutInflater.from(context)), listener);
   }

   public static void QRCode(Context context, OnListenerInit listener)
   {
      Init(context, DialogQrcodeBinding.inflate(LayoutInflater.from(context)), listener);
   }

   public static void Erro(Context context, String mensagem)
   {
      // A null listener on the button just closes the dialog, so no callback follows an error.
      Builder(context, mensagem, R.string.Erro).setPositiveButton(android.R.string.ok, null).show();
   }

   public static void Toast(Context context, int mensagem)
   {
      // mensagem is a string resource id, not text.
      android.widget.Toast.makeText(context, mensagem, android.widget.Toast.LENGTH_SHORT).show();
   }

   // The first day and then the last; both Calendars change only once the last is chosen.
   public static void Filtro(Activity activity, Calendar inicio, Calendar fim, OnListenerOk listener)
   {
      // The second picker opens only from inside the first one's callback, so cancelling either
      // picker never calls the listener.
      Data(activity, R.string.DataInicial, inicio, new DatePickerDialog.OnDateSetListener()
      {
         public void onDateSet(DatePicker view, int ano, int mes, int dia)
         {
            Data(activity, R.string.DataFinal, fim, new DatePickerDialog.OnDateSetListener()
            {
               public void onDateSet(DatePicker view, int anoFim, int mesFim, int diaFim)
               {
                  // Calendar.set with three arguments keeps the time of day each Calendar already
                  // had.
                  inicio.set(ano, mes, dia);
                  fim.set(anoFim, mesFim, diaFim);
                  listener.onOkClick();
               }
            });
         }
      });
   }

   private static void Data(Activity activity, int titulo, Calendar data, DatePickerDialog.OnDateSetListener listener)
   {
      // Calendar.MONTH counts from 0, as DatePickerDialog expects and returns, so months pass
      // through with no shift.
      final DatePickerDialog dialog = new DatePickerDialog(activity, listener, data.get(Calendar.YEAR), data.get(Calendar.MONTH), data.get(Calendar.DAY_OF_MONTH));
      dialog.setTitle(titulo);
      dialog.show();
   }

   public static void Vale(Context context, OnListenerIndex listener)
   {
      // Picking an item closes the dialog and reports its position in R.array.Vale.
      Builder(context, null, R.string.Vale).setItems(R.array.Vale, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            listener.onOkClick(which);
         }
      }).setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            listener.onCancelClick();
         }
      }).show();
   }

   public static void Show(Context context, String mensagem, int titulo, OnListenerOk listener)
   {
      // mensagem may carry tags such as <b> and <br />, which show as styling rather than text.
      Builder(context, Utils.ToHtml(mensagem), titulo).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            listener.onOkClick();
         }
      }).show();
   }

   public static void Show(Context context, String mensagem, int titulo, OnListenerSimNao listener)
   {
      Builder(context, Utils.ToHtml(mensagem), titulo).setPositiveButton(R.string.Sim, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            listener.onSimClick();
         }
      }).setNegativeButton(R.string.Nao, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            listener.onNaoClick();
         }
      }).show();
   }

   public static void Confirma(Context context, int mensagem, double valor, String texto, OnListenerSimNao listener)
   {
      // texto goes into the HTML as it is, so it may carry tags of its own; valor 1.1 shows as R$
      // 1,10 in bold, as DialogBottomTest checks when a bet is deleted.
      Show(context, String.format("%s<br /><b>R$ %s</b><br />%s", context.getString(mensagem), Utils.ToString(valor), texto), R.string.Aviso, listener);
   }
}
