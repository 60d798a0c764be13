/*
 * Recycles objects on a stack linked through Resuable.next: obtain pops the most recently freed
 * one, or calls the factory when empty; free pushes unless maxSize are held.
 */
package com.ixmedex.doodlejumpandroid;

public class Pool<T>
{

	public interface PoolObjectFactory<T>
	{
		public T createObject();
	}

	private final PoolObjectFactory<T> factory;
	private final int maxSize;
	private Resuable head = null;
	private int numObjectsInPool = 0;

	public Pool(int maxSize, PoolObjectFactory<T> factory)
	{
		this.factory = factory;
		this.maxSize = maxSize;
		head = null;
	}

	public T obtain()
	{
		if(head==null)
			return factory.createObject();
		else
		{
			Resuable r = head;
			head = r.next;
			numObjectsInPool--;
			return (T)r;
		}
	}

	public void free(T object)
	{
		// Objects must be Resuable or this cast throws; any freed beyond maxSize are not kept.
		Resuable r = (Resuable)object;
		if(numObjectsInPool < maxSize)
		{
			r.next = head;
			head = r;
			numObjectsInPool++;
		}
	}
}
