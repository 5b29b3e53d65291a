/*
 * Mutable bean that carries a person's values through the service, with a getter and a setter per
 * field and a toString for printing. It mixes Date and Calendar fields, and it may point to
 * another Person.
 */
package org.example.people;

import java.util.Calendar;
import java.util.Date;

/**
 * A bean of the example service's own, with the simple name of the JAXB class
 * that xjc generates for the person type.
 */
public class Person {

	private String name;

	private int age;

	private boolean active;

	private Date birth;

	private Calendar lastSeen;

	/**
	 * May point at a Person whose friend points back, which forms a cycle.
	 */
	private Person friend;

	/**
	 * Stored and returned as the same array, not as a copy.
	 */
	private int[] scores;

	private Calendar joined;

	private Date left;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getBirth() {
		return birth;
	}

	public void setBirth(Date birth) {
		this.birth = birth;
	}

	public Calendar getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(Calendar lastSeen) {
		this.lastSeen = lastSeen;
	}

	public Person getFriend() {
		return friend;
	}

	public void setFriend(Person friend) {
		this.friend = friend;
	}

	public int[] getScores() {
		return scores;
	}

	public void setScores(int[] scores) {
		this.scores = scores;
	}

	public Calendar getJoined() {
		return joined;
	}

	public void setJoined(Calendar joined) {
		this.joined = joined;
	}

	public Date getLeft() {
		return left;
	}

	public void setLeft(Date left) {
		this.left = left;
	}

	@Override
	public String toString() {
		// lastSeen is printed through getTime, or as null when unset, so its instant shows rather
		// than the Calendar's fields.
		return name + " (" + age + ", active " + active + ", born " + birth + ", last seen "
				+ (lastSeen == null ? null : lastSeen.getTime()) + ")";
	}
}
