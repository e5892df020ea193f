/*
 * Kinds of part, with TypeNull first at ordinal 0.
 */
package com.galvedor.aircraft;

enum PartType {
	TypeNull,
	TypeLink,
	TypeRetractable,
	TypeAileron,
	TypeFlap,
	TypePropeller,
	TypeWheel,
	TypeRotor,
	TypeTailRotor,
}
