/*
 * Callback that receives the text extra of each broadcast BrineRio.receiveBroadcast delivers.
 */
package com.brinerio.Interfaces;

public interface BroadCast {
    void thingtoBroadCast(String data);
}
