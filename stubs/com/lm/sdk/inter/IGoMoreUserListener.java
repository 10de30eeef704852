/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the GoMore user-parameter replies.
 */
package com.lm.sdk.inter;

public interface IGoMoreUserListener {
    void setUserInfoResult(boolean ok);
    void getUserInfoResult(int heightCm, int weightKg, int age, int gender, int p5, int p6, int p7);
}
