package com.ixrebex.vettura.network;

/**
 * Направление пакета для {@link SimpleChannel}. Пакет без направления регистрируется как двусторонний.
 */
public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
