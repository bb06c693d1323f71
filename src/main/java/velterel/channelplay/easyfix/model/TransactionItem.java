/*
 * Holds one transaction's fields as strings with getters only. Amount and date stay as text, so
 * any number or date handling is left to the readers.
 */
package velterel.channelplay.easyfix.model;

/**
 * One row of the personal or team transaction history. TransactionStatusAdapter shows an amount by
 * the same rule as the team buttons (managerId "0", or efrId equal to managerId). No reader takes
 * the balances from here (TransactionDetails reads them from the table).
 */
public class TransactionItem {

    /**
     * Final and set once in the constructor. managerId and efrId are strings, so readers compare
     * them as text.
     */
    private final String transactionId, date, description, amount, easyFixerName, managerId, efrId;

    /**
     * Nine positional String parameters, so the arguments must follow this order exactly.
     */
    public TransactionItem(String transactionId, String date, String description, String amount,
                           String balanceBefore, String balanceAfter, String easyFixerName,
                           String managerId, String efrId) {
        this.transactionId = transactionId;
        this.date = date;
        this.description = description;
        this.amount = amount;
        this.easyFixerName = easyFixerName;
        this.managerId = managerId;
        this.efrId = efrId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getDescription() {
        return description;
    }

    public String getAmount() {
        return amount;
    }

    public String getEfrId() {
        return efrId;
    }

    public String getManagerId() {
        return managerId;
    }

    public String getDate() {
        return date;
    }

    public String getEasyFixerName() {
        return easyFixerName;
    }
}
