/*
 * Static helpers over primitive and object arrays: finding a maximum, concatenating, copying
 * ranges, filling, filtering nulls, converting to lists and joining to strings. The list
 * converters share one rule: an empty array gives EmptyList.INSTANCE, a one-element array gives
 * AppUtils.singletonListOf, and anything longer gives a fresh ArrayList. The joiners write through
 * an Appendable, whose append declares IOException, so joinFloats routes any caught Throwable
 * through rethrow instead of declaring it.
 */
package app.collect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ar.SupportUtils;
import app.entry.Entry;
import app.ranges.IntStepRange;
import app.support.AppUtils;
import app.util2.Intrinsics;
import app.func.Function1;

public abstract class ArraysKt extends SupportUtils {
	
	public static Integer maxOrNull(int[] values) {
		// An empty array has no maximum, so null is returned rather than a sentinel value.
		if (values.length == 0) {
			return null;
		} else {
			int max = values[0];
			int last = values.length - 1;
			// The loop runs only when there is a second element; for [3, 7, 5] max starts at 3,
			// becomes 7 at index 1 and stays 7 at index 2, the last.
			if (1 <= last) {
				int index = 1;
				
				while(true) {
					int value = values[index];
					if (max < value) {
						max = value;
					}

					if (index == last) {
						break;
					}

					++index;
				}
			}

			return max;
		}
	}

	public static float[] concatFloats(float[] values, float[] elements) {
		Intrinsics.checkNotNullParameter(values, "<this>");
		Intrinsics.checkNotNullParameter(elements, "elements");
		int length = values.length;
		int extra = elements.length;
		// Arrays.copyOf pads the copy out to the combined length, and arraycopy then fills that
		// tail; [1, 2] plus [3] gives [1, 2, 3].
		float[] result = Arrays.copyOf(values, length + extra);
		System.arraycopy(elements, 0, result, length, extra);
		Intrinsics.checkNotNull(result);
		return result;
	}

	public static List takeFirst(float[] values) {
		// Arrays of three or fewer elements are converted whole, so the empty and single-element
		// cases share toFloatList's rules.
		if (3 >= values.length) {
			return toFloatList(values);
		} else {
			ArrayList list = new ArrayList(3);
			int count = 0;

			for (float value : values) {
				list.add(value);
				++count;
				// Stops once three values have been boxed into the list, so for [1, 2, 3, 4] the
				// result is [1, 2, 3].
				if (count == 3) {
					break;
				}
			}

			return (List)list;
		}
	}

	public static List toFloatList(float[] values) {
		int length = values.length;
		if (length != 0) {
			if (length != 1) {
				ArrayList list = new ArrayList(values.length);
				int count = values.length;

				for(int index = 0; index < count; ++index) {
					list.add(values[index]);
				}
				return (List)list;
			} else {
				return (List)AppUtils.singletonListOf(values[0]);
			}
		} else {
			return (List)EmptyList.INSTANCE;
		}
	}
	
	public static List asMutableList(Object[] values) {
		int length = values.length;
		if (length != 0) {
			if (length != 1) {
				// The elements are copied into a new ArrayList, so the returned list does not
				// write back into the array.
				return (List)(new ArrayList(new ArrayAsCollection(values, false)));
			} else {
				return (List)AppUtils.singletonListOf(values[0]);
			}
		} else {
			return (List)EmptyList.INSTANCE;
		}
	}
	
	/**
	  * Возвращает представление массива в виде списка. Изменения в списке пишутся в массив.
	  * Размер списка равен размеру массива.
	  */
	public static List asList2(Object[] values) {
		Intrinsics.checkNotNullParameter(values, "<this>");
		List list = Arrays.asList(values);
		Intrinsics.checkNotNullExpressionValue(list, "asList(...)");
		return list;
	}
	
	public static void copyRange(Object[] values, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
		Intrinsics.checkNotNullParameter(values, "<this>");
		Intrinsics.checkNotNullParameter(destination, "destination");
		// The count copied is endIndex - startIndex, and System.arraycopy throws if either range
		// runs past its array.
		System.arraycopy(values, startIndex, destination, destinationOffset, endIndex - startIndex);
	}

	public static void copyFloatsTo(float[] values, float[] destination) {
		int length = values.length;
		Intrinsics.checkNotNullParameter(values, "<this>");
		Intrinsics.checkNotNullParameter(destination, "destination");
		// Copies all of values starting at index 0, so destination must be at least as long as
		// values.
		System.arraycopy(values, 0, destination, 0, length);
	}

	/**
	  * Возвращает массив, содержащий элементы в диапазоне от [fromIndex] (включительно)
	  * до [toIndex] (исключительно), с условием 0 <= [fromIndex] <= [toIndex] <= size.
	  */
	public static byte[] copyOfRangeBytes(byte[] values, int fromIndex, int toIndex) {
		SupportUtils.checkIndexRange(toIndex, values.length);
		// Arrays.copyOfRange throws IllegalArgumentException when fromIndex exceeds toIndex.
		byte[] copy = Arrays.copyOfRange(values, fromIndex, toIndex);
		Intrinsics.checkNotNullExpressionValue(copy, "copyOfRange(...)");
		return copy;
	}

	public static float[] copyOfRangeFloats(float[] values, int fromIndex, int toIndex) {
		Intrinsics.checkNotNullParameter(values, "<this>");
		SupportUtils.checkIndexRange(toIndex, values.length);
		float[] copy = Arrays.copyOfRange(values, fromIndex, toIndex);
		Intrinsics.checkNotNullExpressionValue(copy, "copyOfRange(...)");
		return copy;
	}
	
	/** Присваивает указанное значение каждому элементу в подмассиве с индексами от [fromIndex] (включительно) до [toIndex] (исключительно). */
	public static final void fillRange(Object[] values, Entry element, int fromIndex, int toIndex) {
		Intrinsics.checkNotNullParameter(values, "<this>");
		// Arrays.fill checks the bounds and throws if fromIndex exceeds toIndex or either one lies
		// outside the array.
		Arrays.fill(values, fromIndex, toIndex, element);
	}

	/**
	  * Returns a new list of all elements that are not `null`.
	  */
	public static ArrayList filterNotNullToList(Object[] values) {
		ArrayList list = new ArrayList();

		for (Object value : values) {
			if (value != null) {
				list.add(value);
			}
		}
		return list;
	}

	/** Возвращает диапазон допустимых индексов для массива. */
	public static IntStepRange indicesOf(float[] values) {
		// The last index is length - 1, so for an empty array the range runs from 0 to -1.
		return new IntStepRange(0, values.length - 1, 1);
	}
	
	public static String joinBytes(byte[] values, Function1 transform) throws IOException {
		StringBuilder builder = new StringBuilder();
		Appendable out = builder;
		// The prefix, separator and suffix are all empty here, so the result is just the transform
		// outputs placed end to end.
		out.append((CharSequence)"");
        int count = 0;
        for (byte element : values) {
            if (++count > 1) out.append((CharSequence)"");
            out.append((CharSequence) transform.invoke(element));
        }

		out.append((CharSequence)"");
		return builder.toString();
	}

	/** Возвращает строку с представлением чисел с плавающей точкой с одинарной точностью от этого массива, разделенных запятой. */
	public static String joinFloats(float[] values, int flags) {
		try {
			String separator;
			// Bit 1 of flags selects ", " as the separator; without it the values are joined with
			// a bare comma, so [1.5, 2.0] gives "1.5, 2.0" or "1.5,2.0".
			if ((flags & 1) != 0) {
				separator = ", ";
			} else {
				separator = ",";
			}

			Intrinsics.checkNotNullParameter(values, "<this>");
			StringBuilder builder = new StringBuilder();
			Appendable out = builder;
			out.append((CharSequence)"");
			int count = 0;
			for (float value : values) {
				if (++count > 1) {
					out.append((CharSequence)separator);
				}
				out.append((CharSequence)String.valueOf(value));
			}
			out.append((CharSequence)"");
			return builder.toString();
		} catch (Throwable error) {
		 	// Rethrows a caught exception, checked ones included, without declaring them.
		 	throw rethrow(error);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type variable T is unchecked, so the throwable leaves unchanged; the
		// RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
