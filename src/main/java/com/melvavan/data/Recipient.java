package com.melvavan.data;

/**
 * A user a private message is sent to. It is made from a user or a user id, never parsed from
 * JSON. Two recipients are equal when they have the same user id, and one reads as its name.
 */
public class Recipient extends EtherIDObject {

	long id;
	String name;

	public Recipient(User user) {
		this(user.getId(), user.getName());
	}

	public Recipient(long id) {
		this(id, null);
	}

	public Recipient(long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The user id, sent as the recipient's "Id".
	 */
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Recipient && ((Recipient) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		return name;
	}
}
