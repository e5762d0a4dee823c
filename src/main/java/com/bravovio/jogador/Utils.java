/*
 * Display helpers: QR code bitmaps through ZXing, money and dates in pt-BR format, HTML to styled
 * text, zero padding and rounding to cents.
 */
package com.bravovio.jogador;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Utils
{
   /**
    * Fixes the formats whatever the device locale: comma for decimals, dot for thousands,
    * Portuguese day names.
    */
   private static final Locale Brasil = new Locale("pt", "BR");

   public static Bitmap QRCode(String texto)
   {
      try
      {
         // Always a 400 by 400 matrix; a WriterException, such as for text too long for a QR code,
         // becomes an unchecked IllegalArgumentException.
         final BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 400, 400);
         final int[] pontos = new int[matriz.getWidth() * matriz.getHeight()];
         for (int y = 0; y < matriz.getHeight(); y++)
            for (int x = 0; x < matriz.getWidth(); x++)
               pontos[y * matriz.getWidth() + x] = matriz.get(x, y) ? Color.BLACK : Color.WHITE;
         return Bitmap.createBitmap(pontos, matriz.getWidth(), matriz.getHeight(), Bitmap.Config.ARGB_8888);
      }
      catch (WriterException e)
      {
         throw new IllegalArgumentException(e);
      }
   }

   // Money as shown after "R$": 1234.5 gives "1.234,50".
   public static String ToString(double valor)
   {
      return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Brasil)).format(valor);
   }

   public static String ToString(Date data, String formato)
   {
      // formato follows SimpleDateFormat patterns; "dd/MM" gives day and month only.
      return new SimpleDateFormat(formato, Brasil).format(data);
   }

   public static Spanned ToHtml(String html)
   {
      return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
   }

   // Zeros on the left up to n characters: "7" gives "0007".
   public static String Zeros(int n, String texto)
   {
      final StringBuilder zeros = new StringBuilder();
      // A text already n long or longer gets no zeros and is never cut: Zeros(4, "12345") gives
      // "12345".
      for (int i = texto.length(); i < n; i++)
         zeros.append('0');
      return zeros.append(texto).toString();
   }

   public static double Round(double valor)
   {
      // Rounds half up to cents: 0.1 + 0.2, stored just above 0.3, times 100 rounds to 30 and
      // gives exactly 0.3.
      return Math.round(valor * 100) / 100.0;
   }
}
