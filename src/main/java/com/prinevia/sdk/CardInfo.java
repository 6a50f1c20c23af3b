package com.prinevia.sdk;

import java.io.Serializable;

/**
 * Serializable so a card can be placed in an Intent extra, as the card list flow does.
 */
public class CardInfo implements Serializable {

    /**
     * Gets card id
     * 
     * @return card-id
     */
    public String getCardId() {
        return cardId;
    }

    /**
     * Sets card id
     * 
     * @param cardId
     *            card id
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Gets card alias
     */
    public String getCardAlias() {
        return cardAlias;
    }

    /**
     * Sets card alias
     */
    public void setCardAlias(String cardAlias) {
        this.cardAlias = cardAlias;
    }

    /**
     * Only state 1 means bound. The initial -1 and any other value read as unbound.
     */
    public boolean isBound() {
        if (bindState == 1) {
            return true;
        } else {
            return false;
        }
    }

    public void setBindState(int bindState) {
        this.bindState = bindState;
    }

    // Members
    private String cardId;
    private String cardAlias;
    private int bindState = -1;
}
