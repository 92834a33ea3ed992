/*
 * Holds a single-owner lease keyed by a claimant string of 8 to 80 characters: the current owner
 * may acquire it again, and only the owner can release it.
 */
package com.rentevan.cornerpets;

public final class OverlayLease {
    private volatile String owner;

    public synchronized boolean acquire(String claimant) {
        if (claimant == null || claimant.length() < 8 || claimant.length() > 80) return false;
        if (owner != null) return owner.equals(claimant);
        owner = claimant;
        return true;
    }

    public synchronized boolean release(String claimant) {
        if (owner == null || !owner.equals(claimant)) return false;
        owner = null;
        return true;
    }

    public boolean held() { return owner != null; }
}
