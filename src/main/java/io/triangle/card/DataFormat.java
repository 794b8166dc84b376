/*
 * Data formats that a TagDefinition records for its tag.
 */
package io.triangle.card;

public enum DataFormat
{
	Alphabetic,
	AlphaNumeric,
	AlphaNumericSpecial,
	Binary,
	CompressedNumeric,
	Numeric,
	Variable,
	Unspecified;
}
