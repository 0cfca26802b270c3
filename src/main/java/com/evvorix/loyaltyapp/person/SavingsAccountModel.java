package com.evvorix.loyaltyapp.person;

/**
 * Savings Account object that wraps and holds person's savings account
 *
 */
public class SavingsAccountModel {

    /**
     * The fields are public even though the setters are private, so outside code can still assign
     * them.
     */
    public String mId;
    public int mBalance;

    public SavingsAccountModel(String id, int balance) {
        setId(id);
        setBalance(balance);
    }

    public String getId() {
        return mId;
    }

    private void setId(String id) {
        this.mId = id;
    }

    public int getBalance() {
        return mBalance;
    }

    /**
     * Returns balance in two digits in Float
     *
     * @return two digits float balance
     */
    public float getTwoDigitsBalance() {
        // The balance is stored in hundredths, e.g. 1234 gives 12.34f. A float cannot hold every
        // such value exactly.
        return ((float) getBalance() * 0.01f);
    }

    private void setBalance(int balance) {
        this.mBalance = balance;
    }
}
