/*
 * Forwards the resolver's result for one audio item to the static onItemResult of the player it
 * was built with. It also keeps the message of status reports with code -3 or -1 on that player.
 * Each instance binds one player and one item.
 */
package com.dalriLio;

final class Audioplayer_1590841953_3a104abc21_ResultListener
        implements ItemResolver.ResultListener
{
    final Audioplayer_1590841953_3a104abc21 outer;
    final AudioItem item;

    Audioplayer_1590841953_3a104abc21_ResultListener
            (Audioplayer_1590841953_3a104abc21 player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        Audioplayer_1590841953_3a104abc21.onItemResult(outer, item, itemresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        if (code == -3 || code == -1)
            outer.lastStatusMessage = message;
    }
}
