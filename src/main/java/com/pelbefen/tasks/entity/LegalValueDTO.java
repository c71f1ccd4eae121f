package com.pelbefen.tasks.entity;

import com.pelbefen.parser.mapper.SoapEntity;

import unnamed.ValueDescription;

/**
 * This class holds information about a value that represents an element of a enumerated data
 * member field.
 *
 */
@SoapEntity("LegalValue")
public class LegalValueDTO extends ValueDescription {

}
