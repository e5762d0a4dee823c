/*
 * Test helpers built on Robolectric's shadows. The stub Servidor listens on the port of the app's
 * own server address, so the app's real requests reach it. Espera lets a test read a screen only
 * after its requests are answered. Textos turns a view tree into one string for tests to search or
 * compare whole.
 */
package com.bravovio.jogador;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.jogador.tasks.Task;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import servidor.Servidor;

/**
 * What the tests and the start share: the stubs/ server, waiting for requests, the date picker and
 * the texts on screen.
 */
public final class Apoio
{
   public static Servidor Servidor(String arquivo) throws Exception
   {
      // Only the port of R.string.Servidor is used, so Task reaches the stub without any change to
      // the app.
      return new Servidor(arquivo, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.Servidor)).getPort());
   }

   public static Servidor ServidorCom(String json) throws Exception
   {
      // A new temporary file per call, so servers started one after another in a test never share
      // data.
      final File arquivo = File.createTempFile("dados", ".json");
      arquivo.deleteOnExit();
      Files.writeString(arquivo.toPath(), json);
      return Servidor(arquivo.getPath());
   }

   // The requests run one at a time on Task.Fila: once a task queued behind them has run, their
   // answers wait on the main looper. Repeated, so that requests that answers make come back too.
   public static void Espera() throws Exception
   {
      for (int i = 0; i < 3; i++)
      {
         // An empty task queued on the single-thread Fila completes only after every request
         // queued before it.
         Task.Fila.submit(() -> {}).get();
         // Runs the main-thread callbacks those requests posted.
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   // Picks the day in the date picker on screen and presses OK.
   public static void Data(int ano, int mes, int dia)
   {
      final DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
      // updateDate changes only the picker; the OnDateSetListener runs when OK is pressed.
      dialog.updateDate(ano, mes, dia);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   // The texts shown under view, one a line, each with its colour.
   public static String Textos(View view)
   {
      // Hidden or gone views add nothing, and neither does anything under them.
      if (view.getVisibility() != View.VISIBLE)
         return "";
      if (view instanceof TextView)
         return String.format("%s #%06X\n", ((TextView) view).getText(), ((TextView) view).getCurrentTextColor() & 0xFFFFFF);
      final StringBuilder textos = new StringBuilder();
      if (view instanceof ViewGroup)
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            textos.append(Textos(((ViewGroup) view).getChildAt(i)));
      return textos.toString();
   }
}
