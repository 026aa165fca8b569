/*
 * A list built on ArrayList, with constructors from arrays, lists and enumerations, duplicate-free
 * insertion, conversion to int arrays, delimited printing, and sorting that writes a sorted copy
 * back in place.
 */
package com.ixdedor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;

public class MyList<E> extends ArrayList<E>implements List<E>
{
	public MyList()
	{}
	
	public MyList(int size)
	{
		super(size);
	}
	
	public MyList(E[] arr)
	{
		super(arr.length);
		
		for(int i=0; i<arr.length; i++)
		{
			add(arr[i]);
		}
	}

	public MyList(List<E> listToCopy)
	{
		super(listToCopy.size());
		
		addAll(listToCopy);
	}
	
	public MyList(Enumeration<E> enumeration)
	{
		while(enumeration.hasMoreElements())
		{
			add(enumeration.nextElement());
		}
	}
	
	@Override
	public String toString()
	{
		String result = "MyList(";
		result += size()+")";
		
		if(size() > 0)
		{
			result += ":"+toString(",");
		}
		
		return result;
	}
	
	/**
	 * Null elements add no text.
	 */
	public String toString(String div)
	{
		String result = "";
		for(int i=0; i<size(); i++)
		{
			E o = get(i);
			if(o!=null)
			{
				if(i!=0)
				{
					result += div;
				}
				result += o;
			}
		}
		
		return result;
	}
	
	/**
	 * Every element must be an Integer; a null or any other type stops the conversion with a
	 * RuntimeException.
	 */
	public int[] toIntArray()
	{
		int[] result = new int[size()];
		for(int i=0; i<size(); i++)
		{
			Object o = get(i);
			
			if(o instanceof Integer)
			{
				result[i] = (Integer) o;
			}
			else
			{
				throw new RuntimeException("This is not a type integer: "+o);
			}
		}
		
		return result;
	}
	
	/**
	 * Matches by indexOf, so an equal element already present is overwritten at its own index and
	 * false is returned; adding b to [a,b,c] keeps the size at 3.
	 */
	public boolean addUnique(E obj)
	{
		boolean result = true;
		int index = indexOf(obj);
		if(index==-1)
		{
			add(obj);
		}
		else
		{
			set(index, obj);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * The old copy is removed first, so i indexes the shortened list: addUnique(2, a) on [a,b,c]
	 * gives [b,c,a] and returns false.
	 */
	public boolean addUnique(int i, E obj)
	{
		boolean result = true;
		int index = indexOf(obj);
		if(index!=-1)
		{
			remove(index);
			result = false;  //we removed it from another position.
		}
		add(i, obj);
		
		return result;
	}
	
	public void addAllUnique(List<E> items)
	{
		for(int i=0; i<items.size(); i++)
		{
			E item = items.get(i);
			addUnique(item);
		}
	}
	
	@Override
	public void sort(Comparator comp)
	{
		sort(comp, true);
	}
	
	/**
	 * Sorts a snapshot array, then writes it back through the list iterator; for descending order
	 * the array is read from its end.
	 */
	public void sort(Comparator comp, boolean ascending)
	{
		Object[] array = toArray();
		
		if(comp==null)
		{
			Arrays.sort(array);
		}
		else
		{
			Arrays.sort(array, comp);
		}
		
		ListIterator<E> iterator = listIterator();
		if(ascending)
		{
			for(int i=0; i<array.length; i++)
			{
				iterator.next();
				iterator.set((E)array[i]);
				
			}
		}
		else
		{
			for(int i=array.length-1; i>=0; i--)
			{
				iterator.next();
				iterator.set((E)array[i]);
				
			}
		}
	}
	
	public void alphabetise()
	{
		sort(new Alphabetiser(), true);
	}
	
	/**
	 * Two Comparable values use compareTo, any other pair compares their toString text, and any
	 * null goes to GenUtils.compareNull.
	 */
	public static class Alphabetiser implements Comparator
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			int result = 0;
		
			if(lhs!=null && rhs!=null)
			{
				if((lhs instanceof Comparable) && (rhs instanceof Comparable))
				{
					result = ((Comparable)lhs).compareTo(rhs);
				}
				else
				{
					result = lhs.toString().compareTo(rhs.toString());
				}
			}
			else
			{
				result = GenUtils.compareNull(lhs, rhs);
			}
		
			return result;
		}
	}
}
