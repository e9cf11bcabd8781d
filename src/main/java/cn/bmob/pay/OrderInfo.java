/*
 * An immutable record of one order built from a querypay answer: every field is final and has only
 * a getter.
 */
package cn.bmob.pay;

/**
 * A card pay order as the server's billing keeps it.
 */
public class OrderInfo {

	private final String orderId;
	private final int money;
	private final String cardType;
	private final String orderState;
	private final int stateCode;
	private final String time;

	/**
	 * Package-private, so only code in cn.bmob.pay, here BmobPay.queryPay, can create one.
	 */
	OrderInfo(String orderId, int money, String cardType, String orderState, int stateCode, String time) {
		this.orderId = orderId;
		this.money = money;
		this.cardType = cardType;
		this.orderState = orderState;
		this.stateCode = stateCode;
		this.time = time;
	}

	public String getOrderId() {
		return orderId;
	}

	public int getMoney() {
		return money;
	}

	public String getCardType() {
		return cardType;
	}

	public String getOrderState() {
		return orderState;
	}

	public int getStateCode() {
		return stateCode;
	}

	public String getTime() {
		return time;
	}
}
