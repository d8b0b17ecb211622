/*
 * Plain holder of a refundable transfer's fields, all kept as strings; amount and receiptId can be
 * read back, while description is only written here.
 */
package model;

/**
 * One failed transfer that can be refunded, as FillAmount reads it from RefundBankDetails.
 */
public class Refund {

	private String description;
	private String amount;
	private String receiptId;

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}
}
