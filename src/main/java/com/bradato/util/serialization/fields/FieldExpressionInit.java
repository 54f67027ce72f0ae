/*
 * Registers every expression class of the request-fields model with ApiInit, in two blocks: an
 * alias for each class, then a converter class for each. All calls are static and return nothing,
 * so register has effect only through state kept by ApiInit, shared by every caller. Run it before
 * these expressions are serialized or read, so that the aliases and converters are in place. Every
 * aliased class has a converter of matching name in the second block. The converters for
 * DateMathExpression, DocBoost, Freshness, GeoBoost, GeoDistance, LowerCase, MatchingFields and
 * MatchingTerms are in this package.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.AggregateExpression;
import com.bradato.model.request.fields.BinaryMathExpression;
import com.bradato.model.request.fields.BooleanExpression;
import com.bradato.model.request.fields.Cast;
import com.bradato.model.request.fields.ClauseContext;
import com.bradato.model.request.fields.Coalesce;
import com.bradato.model.request.fields.Compare;
import com.bradato.model.request.fields.Concat;
import com.bradato.model.request.fields.ConstantExpression;
import com.bradato.model.request.fields.DateDiff;
import com.bradato.model.request.fields.DateExpression;
import com.bradato.model.request.fields.DateFormat;
import com.bradato.model.request.fields.DateMathExpression;
import com.bradato.model.request.fields.DocBoost;
import com.bradato.model.request.fields.Freshness;
import com.bradato.model.request.fields.GeoBoost;
import com.bradato.model.request.fields.GeoDistance;
import com.bradato.model.request.fields.LowerCase;
import com.bradato.model.request.fields.MatchingFields;
import com.bradato.model.request.fields.MatchingTerms;
import com.bradato.model.request.fields.MultiValueJoin;
import com.bradato.model.request.fields.Reciprocal;
import com.bradato.model.request.fields.ScopeField;
import com.bradato.model.request.fields.ScopeTeaser;
import com.bradato.model.request.fields.ScoreExplain;
import com.bradato.model.request.fields.StoredField;
import com.bradato.model.request.fields.SubString;
import com.bradato.model.request.fields.Teaser;
import com.bradato.model.request.fields.TitleCase;
import com.bradato.model.request.fields.UnaryMathExpression;
import com.bradato.model.request.fields.UpperCase;
import com.bradato.util.serialization.ApiInit;

/**
 * Registers the XStream aliases and converters for the classes in the com.bradato.model.request.fields
 * package.
 */
public final class FieldExpressionInit {

  /**
   * Private constructor since this is just a namespace full of registered converters, with no meaningful
   * instances to make.
   */
  private FieldExpressionInit() {
  }
  
  /**
   * Register the converters for classes in this package.
   */
  public static void register() {
    // Each string is the alias ApiInit records for its class. Keep them distinct, since two
    // classes under one alias could not be told apart when an element name is mapped back to a
    // class. Changing a string changes the name its class is registered under, so data written
    // under the old name would no longer map to that class.
    ApiInit.addAlias("storedField", StoredField.class);
    ApiInit.addAlias("scopeField", ScopeField.class);
    ApiInit.addAlias("scoreExplain", ScoreExplain.class);
    ApiInit.addAlias("matchingFields", MatchingFields.class);
    ApiInit.addAlias("cast", Cast.class);
    ApiInit.addAlias("concat", Concat.class);
    ApiInit.addAlias("substring", SubString.class);
    ApiInit.addAlias("dateFormat", DateFormat.class);
    ApiInit.addAlias("dateExpression", DateExpression.class);
    ApiInit.addAlias("dateMathExpression", DateMathExpression.class);
    ApiInit.addAlias("dateDiff", DateDiff.class);
    ApiInit.addAlias("teaser", Teaser.class);
    ApiInit.addAlias("scopeTeaser", ScopeTeaser.class);
    ApiInit.addAlias("geoDistance", GeoDistance.class);
    ApiInit.addAlias("geoBoost", GeoBoost.class);
    ApiInit.addAlias("coalesce", Coalesce.class);
    ApiInit.addAlias("aggregateExpression", AggregateExpression.class);
    ApiInit.addAlias("unaryMathExpression", UnaryMathExpression.class);
    ApiInit.addAlias("binaryMathExpression", BinaryMathExpression.class);
    ApiInit.addAlias("constantExpression", ConstantExpression.class);
    ApiInit.addAlias("multiValueJoin", MultiValueJoin.class);
    ApiInit.addAlias("clauseContext", ClauseContext.class);
    ApiInit.addAlias("compare", Compare.class);
    ApiInit.addAlias("booleanExpression", BooleanExpression.class);
    ApiInit.addAlias("freshness", Freshness.class);
    ApiInit.addAlias("docBoost", DocBoost.class);
    ApiInit.addAlias("reciprocal", Reciprocal.class);
    ApiInit.addAlias("upperCase", UpperCase.class);
    ApiInit.addAlias("lowerCase", LowerCase.class);
    ApiInit.addAlias("titleCase", TitleCase.class);
    // A class added to the model package needs a line in both blocks: an alias here and its
    // converter below.
    ApiInit.addAlias("matchingTerms", MatchingTerms.class);
    
    // Converters are passed as classes, not instances. Each converter shown in this package
    // decides by exact class equality in canConvert, so it covers only the one type it names and
    // none of that type's subclasses.
    ApiInit.registerConverter(DocBoostConverter.class);
    ApiInit.registerConverter(ReciprocalConverter.class);
    ApiInit.registerConverter(FreshnessConverter.class);
    ApiInit.registerConverter(BooleanExpressionConverter.class);
    ApiInit.registerConverter(CompareConverter.class);
    ApiInit.registerConverter(StoredFieldConverter.class);
    ApiInit.registerConverter(ScopeFieldConverter.class);
    ApiInit.registerConverter(ScoreExplainConverter.class);
    ApiInit.registerConverter(MatchingFieldsConverter.class);
    ApiInit.registerConverter(CastConverter.class);
    ApiInit.registerConverter(TeaserConverter.class);
    ApiInit.registerConverter(ScopeTeaserConverter.class);
    ApiInit.registerConverter(CoalesceConverter.class);
    ApiInit.registerConverter(GeoDistanceConverter.class);
    ApiInit.registerConverter(GeoBoostConverter.class);
    ApiInit.registerConverter(AggregateExpressionConverter.class);
    ApiInit.registerConverter(UnaryMathExpressionConverter.class);
    ApiInit.registerConverter(BinaryMathExpressionConverter.class);
    ApiInit.registerConverter(ConstantExpressionConverter.class);
    ApiInit.registerConverter(DateFormatConverter.class);
    ApiInit.registerConverter(DateExpressionConverter.class);
    ApiInit.registerConverter(DateMathExpressionConverter.class);
    ApiInit.registerConverter(DateDiffConverter.class);
    ApiInit.registerConverter(ConcatConverter.class);
    ApiInit.registerConverter(SubStringConverter.class);
    ApiInit.registerConverter(MultiValueJoinConverter.class);
    ApiInit.registerConverter(ClauseContextConverter.class);
    ApiInit.registerConverter(LowerCaseConverter.class);
    ApiInit.registerConverter(UpperCaseConverter.class);
    ApiInit.registerConverter(TitleCaseConverter.class);
    ApiInit.registerConverter(MatchingTermsConverter.class);
  }

}
