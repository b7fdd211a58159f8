package com.netease.cloudmusic.ui.ticketview;

public class TickerCharacters {
}
