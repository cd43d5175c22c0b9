/*
 * Holds one payment record from the server as five strings. The getters return them unchanged,
 * except that date and time are both cut from the same timestamp.
 */
package gr.cytaza.bikesharing;

public class Payments {
    String payment_id;
    String payment_date;
    String payment_order;
    String payment_amount;
    String payment_transaction;

    public Payments(String payment_id_, String payment_date_, String payment_order_, String payment_amount_, String payment_transaction_) {
        this.payment_id = payment_id_;
        this.payment_date = payment_date_;
        this.payment_order = payment_order_;
        this.payment_amount = payment_amount_;
        this.payment_transaction = payment_transaction_;
    }

    public String getPaymentID() {
        return this.payment_id;
    }

    public String getPaymentDate() {
        // Expects a timestamp shaped like yyyy-MM-dd HH:mm:ss. Characters 0 to 9 give the date and
        // 11 to 18 give the time, and a shorter string throws StringIndexOutOfBoundsException.
        return this.payment_date.substring(0, 10);
    }

    public String getPaymentTime() {
        return this.payment_date.substring(11, 19);
    }

    public String getPaymentOrder() {
        return this.payment_order;
    }

    public String getPaymentAmount() {
        return this.payment_amount;
    }

    public String getPaymentTransaction() {
        return this.payment_transaction;
    }
}
