/*
 * Launches the app by putting the MinhasApostas fragment in as the whole content view.
 */
package com.bravovio.jogador.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: shows the player's pules.
 */
public final class MainActivity extends AppCompatActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // On recreation the fragment manager restores the fragment itself, so it is kept rather than
      // replaced by a new one.
      if (savedInstanceState == null)
         getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MinhasApostas()).commit();
   }
}
