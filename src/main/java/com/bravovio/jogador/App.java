/*
 * Holds the process-wide player and options objects; tests set their fields directly before
 * opening a screen.
 */
package com.bravovio.jogador;

import com.bravovio.jogador.entidade.JogadorDTO;
import com.bravovio.jogador.entidade.OpcoesDTO;

/**
 * The player's session and the operator's options, read by the screens; never null.
 */
public final class App
{
   public static JogadorDTO Jogador = new JogadorDTO();
   public static OpcoesDTO Opcoes = new OpcoesDTO();
}
