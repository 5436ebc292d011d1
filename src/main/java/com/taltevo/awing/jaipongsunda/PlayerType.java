package com.taltevo.awing.jaipongsunda;

/** How a screen's tracks are played: AudioService streams them. */
enum PlayerType { STREAM }
