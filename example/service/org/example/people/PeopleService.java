/*
 * Plain service methods, one per operation, each taking and returning ordinary Java values, beans
 * and collections, with no XML handling here. older changes the Person it is given, and record
 * keeps a running sum in the instance.
 */
package org.example.people;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The example service: one method per operation of people.wsdl.
 */
public class PeopleService {

	/**
	 * Running sum of every value passed to record on this instance; it is never reset, and int
	 * addition wraps on overflow.
	 */
	private int total;

	public String greet(String name, int times) {
		StringBuilder greeting = new StringBuilder();
		for (int i = 0; i < times; i++) {
			greeting.append("Hello ").append(name).append("! ");
		}
		// trim drops the space after the last greeting: Ada twice gives "Hello Ada! Hello Ada!",
		// and times of zero or less gives an empty string.
		return greeting.toString().trim();
	}

	public Person older(Person person, int years) {
		person.setAge(person.getAge() + years);
		return person;
	}

	public Calendar nextDay(Calendar day) {
		// Cloned so the caller's Calendar is left unchanged.
		Calendar next = (Calendar) day.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		return next;
	}

	public ArrayList<Person> adults(ArrayList<Person> people) {
		ArrayList<Person> adults = new ArrayList<Person>();
		for (Person person : people) {
			if (person.getAge() >= 18) {
				adults.add(person);
			}
		}
		return adults;
	}

	public int[] doubled(int[] values) {
		int[] doubled = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			doubled[i] = 2 * values[i];
		}
		return doubled;
	}

	public ArrayList<Calendar> later(ArrayList<Date> days) {
		ArrayList<Calendar> later = new ArrayList<Calendar>();
		for (Date day : days) {
			Calendar next = Calendar.getInstance();
			next.setTime(day);
			next.add(Calendar.HOUR_OF_DAY, 1);
			later.add(next);
		}
		return later;
	}

	public void record(int[] values) {
		for (int value : values) {
			total += value;
		}
	}
}
