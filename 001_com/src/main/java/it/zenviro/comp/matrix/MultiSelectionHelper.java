/*
 * Static helpers for multi-selection in a matrix. One checks that a column can feed a selection,
 * one packs selected object codes into a single fixed-width string, read from rows by column code
 * or from a list, and one checks that objects share a class.
 */
package it.zenviro.comp.matrix;

import it.zenviro.transformer.smeupobj.TelbetixClass;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class MultiSelectionHelper
{

	public static boolean isValidColumn(Column c)
	{
		if (c == null)
		{
			return false;
		}
		try
		{
			// A precision that does not parse as an integer, null included, makes the column
			// invalid; otherwise it needs a defined class, a non-empty column object and precision
			// at most 15.
			int precision = Integer.parseInt(c.getIntegerPrecision());

			return c.isTelbetixClassDefined() && !c.getColumnObject().isEmpty() && precision <= 15;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public static String getInputForAddToList(List<Row> rows, String columnCode)
	{
		List<TelbetixObject> list = rows.stream().map(row -> row.get(columnCode)).collect(Collectors.toList());

		return getInputForAddToList(list);
	}

	public static String getInputForAddToList(List<TelbetixObject> list)
	{
		// Null objects and null codes are skipped, and each remaining code becomes exactly 15
		// characters: longer ones are cut, shorter ones are right-padded with spaces, so "AB"
		// becomes "AB" plus 13 spaces; the pieces are joined with no separator.
		return list.stream().filter(Objects::nonNull).map(TelbetixObject::getCodice).filter(Objects::nonNull).map(codice -> {
			if (codice.length() >= 15)
			{
				return codice.substring(0, 15);
			}
			return String.format("%1$-15s", codice);
		}).collect(Collectors.joining(""));
	}

	public static boolean validateObjectsClass(List<TelbetixObject> objects)
	{
		if (objects != null && !objects.isEmpty())
		{
			// The first object's class is the reference every object must equal; a null or empty
			// list returns false.
			TelbetixClass clazz = objects.get(0).getTelbetixClass();

			return objects.stream().allMatch(so -> so.getTelbetixClass().equals(clazz));
		}
		return false;
	}
}
