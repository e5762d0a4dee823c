/*
 * Delays a non-cancelable progress dialog by 300 ms, so short operations finish without one
 * appearing; Stop both cancels a pending show and dismisses a dialog already shown.
 */
package com.bravovio.jogador.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.bravovio.jogador.R;

public final class DialogProgresso
{
    private boolean Mostrar = true;
    private AlertDialog Dialog;

    public DialogProgresso(Context Contexto)
    {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            public void run()
            {
                // Contexto must be an Activity or the cast fails. Nothing shows if Stop ran first
                // or the activity is finishing.
                if (!Mostrar || ((Activity)Contexto).isFinishing())
                    return;

                AlertDialog.Builder build = new AlertDialog.Builder(Contexto, R.style.AppTheme_AlertDialog_Wrap);
                build.setCancelable(false);
                build.setView(LayoutInflater.from(Contexto).inflate(R.layout.dialog_progresso, new FrameLayout(Contexto)));
                Dialog = build.show();
            }
        }, 300);
    }

    public void Stop()
    {
        Mostrar = false;

        if (Dialog != null)
        {
            Dialog.dismiss();
            Dialog = null;
        }
    }
}
