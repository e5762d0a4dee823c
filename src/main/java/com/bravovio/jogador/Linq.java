/*
 * Looks up list items by the value of a public field read through reflection, so it serves any of
 * the DTOs.
 */
package com.bravovio.jogador;

import java.util.List;
import java.util.Objects;

public final class Linq
{
   /**
    * The first item whose public field named campo equals valor, or null.
    */
   public static Object First(List<?> lista, Object valor, String campo)
   {
      try
      {
         for (Object item : lista)
            if (Objects.equals(item.getClass().getField(campo).get(item), valor))
               return item;
      }
      catch (ReflectiveOperationException e)
      {
         // A name that no item's class has as a public field ends here, with campo as the message.
         throw new IllegalArgumentException(campo, e);
      }
      return null;
   }
}
