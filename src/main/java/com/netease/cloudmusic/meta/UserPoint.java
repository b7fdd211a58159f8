package com.netease.cloudmusic.meta;

import java.io.Serializable;

/**
 * The user's points account; status 1 means it is active.
 */
public class UserPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private int status;
    private int balance;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    /**
     * A negative amount spends points.
     */
    public void addBalance(int amount) {
        balance += amount;
    }
}
