/*
 * PIX charges are clamped to PixMinimo..PixMaximo, and below BrindeMinimo no brinde is kept.
 */
package com.bravovio.jogador.entidade;

public final class OpcoesDTO
{
   public double PixMinimo, PixMaximo, BrindeMinimo;
}
