/*
 * Drives the app once end to end against the stub server and leaves its output for a person to
 * read, asserting nothing. The order matters: wait for the first load, open the date menu, answer
 * the two pickers in turn, wait again, then capture. NATIVE graphics mode makes drawing the decor
 * view produce real pixels for the PNG.
 */
package com.bravovio.jogador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bravovio.jogador.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import servidor.Servidor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not a test: Robolectric is the host that runs MainActivity, against the stubs/
 * server loaded with the data file -Ddados names (stubs/dados.json by default). After the first load
 * it picks every day from 2000 to 2099 in the date filter, prints the texts on screen and saves the
 * screen to target/tela.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Iniciar
{
   @Test
   public void Inicia() throws Exception
   {
      // -Ddados picks the data file, and the port comes from the app's server address.
      final Servidor servidor = Apoio.Servidor(System.getProperty("dados", "stubs/dados.json"));
      try
      {
         final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
         Apoio.Espera();
         // Opens the start picker; each Apoio.Data answers one picker, the start first and then
         // the end.
         shadowOf(activity).clickMenuItem(R.id.MnMaData);
         Apoio.Data(2000, 0, 1);
         Apoio.Data(2099, 11, 31);
         Apoio.Espera();

         final View tela = activity.getWindow().getDecorView();
         System.out.print(Apoio.Textos(tela));
         // The bitmap takes the laid-out size of the decor view; the target directory must already
         // exist, because FileOutputStream does not create it.
         final Bitmap imagem = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
         tela.draw(new Canvas(imagem));
         try (FileOutputStream saida = new FileOutputStream("target/tela.png"))
         {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
         }
         System.out.println("Tela: target/tela.png");
      }
      finally
      {
         // Stopped even when a step fails, so the port is free for the next run.
         servidor.Para();
      }
   }
}
