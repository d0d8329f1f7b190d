package com.zentatix.utils;

import java.io.Serializable;

/**
 * A lightweight container for pairs of objects. This implementation supports
 * cloning (as well as direct instance creation) and hashcodes that are not very slow.
 *
 * Instances are <b>not</b> immutable but the classes that are used as generic types might be.
 *
 * Additionally, convenience factory methods are provided to reduce code by allowing type inference to do its thing.
 *
 * {@code Pair<String,String> pair = Pair.newInstance(aString,anotherString); }
 *
 *
 */
public class Pair<E, F> implements Serializable, Cloneable {

	/**
	 * Fixed serial id; changing it stops previously serialised pairs from being read back.
	 */
	private static final long serialVersionUID = -1312668524195938338L;

	/**
	 * These two fields back every first/second, left/right and getter/setter alias; a pair holds
	 * no other state.
	 */
	protected E left;
	protected F right;

	public Pair() {
		super();
	}

	/**
	 * Goes through the setters, so subclass overrides of setFirst and setSecond also apply at
	 * construction.
	 */
	public Pair(E e, F f) {
		super();
		setFirst(e);
		setSecond(f);
	}

	public static <G, H> Pair<G, H> newInstance(G g, H h) {
		return new Pair<G, H>(g, h);
	}

	/**
	 * Same as newInstance, under a shorter name.
	 */
	public static <G, H> Pair<G, H> of(G left, H right) {
		return newInstance(left, right);
	}

	/**
	 * Access to get and set the first element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 * @return the E object in this position.
	 */
	public E getFirst() {
		return left;
	}

	/**
	 * Access to get and set the first element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 * @param e object of this type.
	 */
	public void setFirst(E e) {
		this.left = e;
	}

	/**
	 * Access to get and set the first element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 *
	 * This is a synonym for {@link #getFirst()}
	 * @return the E object in this position.
	 */
	public E getLeft() {
		return left;
	}


	/**
	 * Access to get and set the first element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 *
	 * This is a synonym for {@link #setFirst(Object)}
	 * @param left object of this type.
	 */
	public void setLeft(E left) {
		this.left = left;
	}

	/**
	 * Access to get and set the first element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 *
	 * This is a synonym for {@link #setFirst(Object)}
	 * @param e object of this type.
	 */
	public void left(E e) {
		this.left = e;
	}

	/**
	 * Access to get and set the first element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 *
	 * This is a synonym for {@link #getFirst()}
	 *
	 * @return object in the 'left' (first) position.
	 */
	public E left() {
		return left;
	}

	/**
	 * Access to get and set the second element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 * @return object in the 'right' (second) position.
	 */
	public F getSecond() {
		return right;
	}

	/**
	 * Access to get and set the second element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 * @param f object of this type.
	 */
	public void setSecond(F f) {
		this.right = f;
	}

	/**
	 * Access to get and set the second element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 *
	 * This is a synonym for {@link #getSecond()}.
	 *
	 * @return object in the 'right' (second) position.
	 */
	public F getRight() {
		return right;
	}

	/**
	 * Access to get and set the second element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 *
	 * This is a synonym for {@link #setSecond(Object)}
	 *
	 * @param right object of this type.
	 */
	public void setRight(F right) {
		this.right = right;
	}

	/**
	 * Access to get and set the second element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 *
	 * This is a synonym for {@link #setSecond(Object)}
	 *
	 * @param f object of this type.
	 */
	public void right(F f) {
		this.right = f;
	}

	/**
	 * Access to get and set the second element from the pair. Get and First and Second are provided for
	 * compatibility with {@link java.util.Map.Entry}.
	 *
	 * This is a synonym for {@link #getSecond()}
	 *
	 * @return object in the 'right' (second) position.
	 */
	public F right() {
		return right;
	}

	/**
	 * Rewrite {@link #equals(Object)} to explicitly check if the other object argument is a {@code Pair},
	 * on which {@link #equals(Pair)} is then invoked.
	 */
	@Override
	public boolean equals(Object obj) {
		// A null argument gives false, since instanceof is false for null.
		if (obj instanceof Pair && equals((Pair) obj)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if and only if both values evaluate as being equal (next-value.equals(first-value))
	 * otherwise false.
	 * 
	 * If some values are {@code null} and some not, they are not equal.
	 */
	@SuppressWarnings("rawtypes")
	public boolean equals(Pair obj) {
		// note that the logic is constructed so as to tackle null values rather than NPE
		return (((obj.left == null) ? left==null : (obj.left.equals(left))) && 
				((obj.right==null) ? right==null : (obj.right.equals(right))));
		
	}

	/**
	 * Implement {@link #hashCode()} in a cheap way that is designed to ensure that
	 * {@code new Pair<Integer,Integer>(2,3).hashCode() != new Pair<Integer,Integer>(3,2).hashCode()}.
	 */
	@Override
	public int hashCode() {
		// Left is shifted so order matters: (2,3) gives 8+3=11 and (3,2) gives 12+2=14. Distinct
		// pairs can still collide: (1,0) and (0,4) both give 4. Null elements count as 0.
		return ((left != null) ? left.hashCode() << 2 : 0) +
				((right != null) ? right.hashCode() : 0);
	}

	@Override
	public String toString() {
		// Null elements print as "null", e.g. {a,null}.
		return new StringBuilder("{").append(left()).append(',').append(right()).append('}').toString();
	}

	/**
	 * Implement cloning by delegation to {@link Object#clone()}.
	 * No deep copies are done, so objects at their locations must implement shallow clones
	 * if their family types provide that.
	 */
	@Override
	public Pair clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares both element references, so a change inside an element
		// shows through both pairs.
		return (Pair) super.clone();
	}



}
