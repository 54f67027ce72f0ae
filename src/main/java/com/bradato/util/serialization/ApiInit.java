/*
 * Fills the serializers with the element names and converters they need to write and read the
 * platform's message, model and error types. The static block first puts the XMLSerializer
 * singleton into the serializers list. It then makes a long run of registerConverter, addAlias and
 * addAliasType calls, each of which loops over that list and forwards the same arguments to every
 * serializer in it. AbstractQueryConverter and FieldExpressionInit register their own groups
 * through their register methods. The block ends by passing error code classes to
 * registerErrorCodes, which reads their public ErrorCode fields by reflection so that those
 * classes get initialized.
 */
package com.bradato.util.serialization;

import com.bradato.client.streaming.StreamRequestInfoConverter;
import com.bradato.client.streaming.StreamResponseConverter;
import com.bradato.messages.Backup;
import com.bradato.messages.BulkUpdate;
import com.bradato.messages.CallbackRequest;
import com.bradato.messages.Commit;
import com.bradato.messages.DeleteByQuery;
import com.bradato.messages.DocumentList;
import com.bradato.messages.DocumentReceiverResponse;
import com.bradato.messages.ExceptionResponse;
import com.bradato.messages.Finished;
import com.bradato.messages.FlushDocuments;
import com.bradato.messages.MessageHistory;
import com.bradato.messages.MessageId;
import com.bradato.messages.MessageList;
import com.bradato.messages.MessageMetadata;
import com.bradato.messages.MessageResultList;
import com.bradato.messages.Optimize;
import com.bradato.messages.ProcessingResult;
import com.bradato.messages.PropertiesMessage;
import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryResponse;
import com.bradato.messages.Refresh;
import com.bradato.messages.SchemaRequest;
import com.bradato.messages.SchemaResponse;
import com.bradato.messages.StringMessage;
import com.bradato.messages.UnregisterForCallbacks;
import com.bradato.messages.admin.Ping;
import com.bradato.messages.admin.Shutdown;
import com.bradato.messages.admin.ShutdownImmediately;
import com.bradato.messages.connector.ConnectorDebugMessage;
import com.bradato.messages.connector.ConnectorErrorMessage;
import com.bradato.messages.connector.ConnectorPauseMessage;
import com.bradato.messages.connector.ConnectorResumeMessage;
import com.bradato.messages.connector.ConnectorStartMessage;
import com.bradato.messages.connector.ConnectorStatusMessage;
import com.bradato.messages.connector.ConnectorStopMessage;
import com.bradato.messages.security.AuthenticationRequest;
import com.bradato.messages.security.AuthenticationResponse;
import com.bradato.model.ByteArrayContentPointer;
import com.bradato.model.ConnectorException;
import com.bradato.model.ContentPointer;
import com.bradato.model.DocumentListResult;
import com.bradato.model.MessageResult;
import com.bradato.model.QueryParserException;
import com.bradato.model.TransformerException;
import com.bradato.model.WorkflowQueue;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.document.ResponseDocument;
import com.bradato.model.document.ResponseDocumentList;
import com.bradato.model.error.CgiApiError;
import com.bradato.model.error.ConnectorError;
import com.bradato.model.error.ContentStoreError;
import com.bradato.model.error.DictionaryError;
import com.bradato.model.error.ErrorCode;
import com.bradato.model.error.IndexEngineError;
import com.bradato.model.error.IndexWorkflowError;
import com.bradato.model.error.KernelError;
import com.bradato.model.error.LinguisticProcessingError;
import com.bradato.model.error.PlatformError;
import com.bradato.model.error.PropertyStoreError;
import com.bradato.model.error.QueryParserError;
import com.bradato.model.error.ReplicationError;
import com.bradato.model.error.SchemaError;
import com.bradato.model.error.SearchClientError;
import com.bradato.model.error.SearchEngineError;
import com.bradato.model.error.SearchWorkflowError;
import com.bradato.model.error.TransportError;
import com.bradato.model.geometry.Circle;
import com.bradato.model.geometry.Ellipse;
import com.bradato.model.geometry.Point;
import com.bradato.model.geometry.Polygon;
import com.bradato.model.geometry.Rectangle;
import com.bradato.model.request.Cluster;
import com.bradato.model.request.FacetRequest;
import com.bradato.model.request.FacetResponse;
import com.bradato.model.request.FieldCollapse;
import com.bradato.model.request.FilterBasedBucket;
import com.bradato.model.request.FilterBasedFacetRequest;
import com.bradato.model.request.NumericBucket;
import com.bradato.model.request.QueryFeedback;
import com.bradato.model.request.QueryPlacement;
import com.bradato.model.request.QueryResponseInfo;
import com.bradato.model.request.RangeBucket;
import com.bradato.model.request.RangeFacetRequest;
import com.bradato.model.request.SortSpecification;
import com.bradato.model.request.StringBucket;
import com.bradato.model.request.facet.DateBucket;
import com.bradato.model.request.facet.DateFacetRequest;
import com.bradato.model.request.facet.FunctionFacetRequest;
import com.bradato.model.request.facet.SchemaFacetRequest;
import com.bradato.model.request.facet.SchemaFieldBucket;
import com.bradato.model.request.facet.ScopeFacetRequest;
import com.bradato.model.schema.Schema;
import com.bradato.model.schema.SchemaField;
import com.bradato.model.security.BradatoAcl;
import com.bradato.model.security.BradatoGroupMembership;
import com.bradato.model.security.BradatoPrincipal;
import com.bradato.model.security.BradatoPrincipalKey;
import com.bradato.model.token.TokenList;
import com.bradato.util.PropertyMap;
import com.bradato.util.XMLSerializer;
import com.bradato.util.XStreamSerializer;
import com.bradato.util.serialization.admin.PingConverter;
import com.bradato.util.serialization.admin.PingResponseConverter;
import com.bradato.util.serialization.admin.ShutdownConverter;
import com.bradato.util.serialization.admin.ShutdownImmediatelyConverter;
import com.bradato.util.serialization.connector.ConnectorDebugMessageConverter;
import com.bradato.util.serialization.connector.ConnectorErrorMessageConverter;
import com.bradato.util.serialization.connector.ConnectorPauseMessageConverter;
import com.bradato.util.serialization.connector.ConnectorResetMessageConverter;
import com.bradato.util.serialization.connector.ConnectorResumeMessageConverter;
import com.bradato.util.serialization.connector.ConnectorStartMessageConverter;
import com.bradato.util.serialization.connector.ConnectorStatusMessageConverter;
import com.bradato.util.serialization.connector.ConnectorStopMessageConverter;
import com.bradato.util.serialization.fields.FieldExpressionInit;
import com.bradato.util.serialization.geometry.CircleConverter;
import com.bradato.util.serialization.geometry.EllipseConverter;
import com.bradato.util.serialization.geometry.PolygonConverter;
import com.bradato.util.serialization.geometry.RectangleConverter;
import com.bradato.util.serialization.query.AbstractQueryConverter;
import com.bradato.util.serialization.security.BradatoAclConverter;
import com.bradato.util.serialization.security.BradatoGroupMembershipConverter;
import com.bradato.util.serialization.security.BradatoPrincipalConverter;
import com.bradato.util.serialization.security.BradatoPrincipalKeyConverter;
import com.bradato.util.serialization.security.AuthenticationRequestConverter;
import com.bradato.util.serialization.security.AuthenticationResponseConverter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Registers all API aliases, converters and error code sets with the serializers, once, in the
 * static initializer. Java runs that block on the first active use of ApiInit, so code that relies
 * on these registrations must touch this class before serializing.
 */
public class ApiInit {
  
  /**
   * Every addAlias, registerConverter and addAliasType call fans out to each serializer in this
   * list. A serializer only receives registrations made after it was added.
   */
  private static List<XStreamSerializer> serializers = new ArrayList<>();
  
  static { 
    // Must come before any registration below, or the serializer would miss it.
    serializers.add(XMLSerializer.getInstance());
    
    // Add support for W3C DOM objects
    registerConverter(DOMConverter.class);
    
    // Document is an interface, so serialized instances are implementation classes. This
    // registration goes through addAliasType, as ContentPointer does further down, rather than
    // addAlias.
    addAliasType("w3cDOM", Document.class);
    
    // Register exception Converters

    registerConverter(QueryParserExceptionConverter.class);
    registerConverter(TransformerExceptionConverter.class);
    registerConverter(ConnectorExceptionConverter.class);
    // MessageHistory is the type of each entry inside the "history" element that
    // AbstractPlatformMessageConverter writes and reads. Its element name is set further down as
    // "entry", not derived from the class name.
    registerConverter(MessageHistoryConverter.class);
    
    // Converters for the core query, document, control and result message types. Registration
    // order within this run has no visible dependency between entries; each call only forwards one
    // class to the serializers.
    registerConverter(QueryResponseConverter.class);
    registerConverter(QueryResponseInfoConverter.class);
    registerConverter(DocumentListConverter.class);
    registerConverter(QueryRequestConverter.class);
    registerConverter(ExceptionResponseConverter.class);
    registerConverter(CommitConverter.class);
    registerConverter(BackupConverter.class);
    registerConverter(OptimizeConverter.class);
    registerConverter(FinishedConverter.class);
    registerConverter(FlushDocumentsConverter.class);
    registerConverter(RefreshConverter.class);
    registerConverter(SchemaRequestConverter.class);
    registerConverter(SchemaResponseConverter.class);
    registerConverter(UnregisterForCallbacksConverter.class);
    registerConverter(CallbackRequestConverter.class);
    registerConverter(DocumentReceiverResponseConverter.class);
    // AbstractPlatformMessageConverter also calls this converter's static marshalNode and
    // unmarshal methods directly for the "workflows" header element. marshalMessage writes that
    // element even when other header parts are absent.
    registerConverter(WorkflowQueueConverter.class);
    registerConverter(MessageResultListConverter.class);
    registerConverter(DocumentListResultConverter.class);
    registerConverter(ProcessingResultConverter.class);
    // AbstractPlatformMessageConverter calls this converter directly for the "metadata" header
    // element. marshalMessage writes it last because unmarshalMessage stops reading the header as
    // soon as it has read metadata.
    registerConverter(MessageMetadataConverter.class);
    registerConverter(MessageListConverter.class);

    registerConverter(DeleteByQueryConverter.class);
    registerConverter(BulkUpdateConverter.class);
    registerConverter(StringMessageConverter.class);
    registerConverter(PropertiesMessageConverter.class);
    
    // Ping, Shutdown and ShutdownImmediately receive their element names "ping", "shutdown" and
    // "shutdownImmediately" in the admin alias section near the end of this block.
    registerConverter(PingConverter.class);
    registerConverter(PingResponseConverter.class);
    
    registerConverter(ShutdownConverter.class);
    registerConverter(ShutdownImmediatelyConverter.class);
    
    // Converters for connector control and status messages. Their element names, such as
    // "connectorError" and "connectorStatus", are set in the connector alias section further down.
    registerConverter(ConnectorErrorMessageConverter.class);
    registerConverter(ConnectorStartMessageConverter.class);
    registerConverter(ConnectorStatusMessageConverter.class);
    registerConverter(ConnectorStopMessageConverter.class);
    registerConverter(ConnectorPauseMessageConverter.class);
    registerConverter(ConnectorResumeMessageConverter.class);
    registerConverter(ConnectorResetMessageConverter.class);
    registerConverter(ConnectorDebugMessageConverter.class);
    
    // stream messages
    registerConverter(StreamRequestInfoConverter.class);
    // The streaming converters come from the client streaming package but are registered with the
    // same serializers as the core message types.
    registerConverter(StreamResponseConverter.class);
    
    // Query elements

    AbstractQueryConverter.register();
    // Both calls hand registration of their types to their own classes instead of listing each
    // type in this block.
    FieldExpressionInit.register();
    
    // Initialize MessageIdConverter and GroupedMessageIdConverter
    
    registerConverter(MessageIdConverter.class);
    // marshalMessage writes a grouped message id only for GroupedMessage instances whose id is
    // set. unmarshalMessage throws IllegalStateException when one turns up on any other message
    // type.
    registerConverter(GroupedMessageIdConverter.class);
    // Point is aliased as "point" in the main alias run below. Circle, Polygon, Rectangle and
    // Ellipse get their converters registered later, in the Geometry section, after their aliases.
    registerConverter(PointConverter.class);
    
    registerConverter(PropertyMapConverter.class);
    registerConverter(TokenConverter.class);
    // ByteArrayContentPointer gets its own plain alias, "byteArrayContentPointer", while
    // ContentPointer is aliased through addAliasType under "contentPointer".
    registerConverter(ByteArrayContentPointerConverter.class);
    registerConverter(ContentPointerConverter.class);
    registerConverter(ResponseDocumentConverter.class);
    registerConverter(ResponseDocListConverter.class);
    registerConverter(BradatoDocumentConverter.class);
    registerConverter(SchemaConverter.class);

    registerConverter(ClusterConverter.class);
    registerConverter(SortSpecificationConverter.class);
    registerConverter(FieldCollapseConverter.class);
    registerConverter(MessageResultConverter.class);
    
    registerConverter(FacetRequestConverter.class);
    registerConverter(FacetResponseConverter.class);
    // marshalBuckets and unmarshalBuckets in AbstractPlatformMessageConverter call this
    // converter's static methods directly. They write or read one node per bucket, with no wrapper
    // element.
    registerConverter(FacetBucketConverter.class);
    
    registerConverter(QueryFeedbackConverter.class);
    registerConverter(QueryPlacementConverter.class);

    // Alias names are the element names in serialized form, so renaming one changes what existing
    // readers and writers expect. AbstractPlatformMessageConverter matches "messageId",
    // "workflows" and "metadata" as literal strings, so those three must stay in step with it.
    addAlias("queryParserException", QueryParserException.class);
    addAlias("transformerException", TransformerException.class);
    addAlias("connectorException", ConnectorException.class);
    addAlias("documents", DocumentList.class);
    addAlias("messageId", MessageId.class);
    // History entries are read as children of the "history" node, which
    // AbstractPlatformMessageConverter writes and matches by literal name rather than by alias.
    addAlias("entry", MessageHistory.class);
    addAlias("queryRequest", QueryRequest.class);
    addAlias("queryResponse", QueryResponse.class);
    addAlias("queryResponseInfo", QueryResponseInfo.class);
    addAlias("commit", Commit.class);
    addAlias("backup", Backup.class);
    addAlias("messageResults", MessageResultList.class);
    addAlias("flushDocs", FlushDocuments.class);
    addAlias("optimize", Optimize.class);
    addAlias("refresh", Refresh.class);
    addAlias("unregisterForCallbacks", UnregisterForCallbacks.class);
    addAlias("processingResult", ProcessingResult.class);
    addAlias("schemaRequest", SchemaRequest.class);
    addAlias("schemaResponse", SchemaResponse.class);
    addAlias("finished", Finished.class);
    addAlias("exceptionResponse", ExceptionResponse.class);
    addAlias("callbackRequest", CallbackRequest.class);
    addAlias("documentReceiverResponse", DocumentReceiverResponse.class);
    addAlias("metadata", MessageMetadata.class);
    addAlias("messages", MessageList.class);
    addAlias("stringMessage", StringMessage.class);
    addAlias("connectorStart", ConnectorStartMessage.class);
    addAlias("deleteByQuery", DeleteByQuery.class);
    addAlias("bulkUpdate", BulkUpdate.class);
    addAlias("propertyMap", PropertyMap.class);
    addAlias("point", Point.class);
    addAlias("messageResult", MessageResult.class);
    addAlias("workflows", WorkflowQueue.class);
    addAlias("messageResult", MessageResult.class);
    addAlias("documentListResult", DocumentListResult.class);
    
    // Each facet request type gets a distinct element name, so the element read back identifies
    // which of these classes it stands for.
    addAlias("facetRequest", FacetRequest.class);
    addAlias("schemaFacetRequest", SchemaFacetRequest.class);
    addAlias("functionFacetRequest", FunctionFacetRequest.class);
    addAlias("scopeFacetRequest", ScopeFacetRequest.class);
    addAlias("filterFacetRequest", FilterBasedFacetRequest.class);
    addAlias("rangeFacetRequest", RangeFacetRequest.class);
    addAlias("facetResponse", FacetResponse.class);
    addAlias("dateFacetRequest", DateFacetRequest.class);
    addAlias("cluster", Cluster.class);
    addAlias("schema", Schema.class);
    addAlias("schemaField", SchemaField.class);
    addAlias("tokens", TokenList.class);

    addAlias("document", BradatoDocument.class);
    addAlias("documentMode", DocumentMode.class);
    addAlias("responseDocument", ResponseDocument.class);
    addAlias("responseDocuments", ResponseDocumentList.class);
    // Each bucket type gets its own element name. unmarshalBuckets itself never checks that name;
    // it hands every child node of the current element to FacetBucketConverter.
    addAlias("stringBucket", StringBucket.class);
    addAlias("dateBucket", DateBucket.class);
    addAlias("numericBucket", NumericBucket.class);
    addAlias("rangeBucket", RangeBucket.class);
    addAlias("filterBucket", FilterBasedBucket.class);
    addAlias("schemaBucket", SchemaFieldBucket.class);
    addAlias("queryFeedback", QueryFeedback.class);
    addAlias("queryPlacement", QueryPlacement.class);
    addAlias("byteArrayContentPointer", ByteArrayContentPointer.class);
    addAliasType("contentPointer", ContentPointer.class);
    addAlias("propertiesMessage", PropertiesMessage.class);
    addAlias("sortSpecification", SortSpecification.class);
    addAlias("fieldCollapse", FieldCollapse.class);
    
    // Geometry
    addAlias("circle", Circle.class);
    addAlias("polygon", Polygon.class);
    addAlias("rectangle", Rectangle.class);
    addAlias("ellipse", Ellipse.class);
    
    // Converters for the four shapes aliased just above. Point's alias comes earlier, and
    // PointConverter is registered earlier.
    registerConverter(CircleConverter.class);
    registerConverter(PolygonConverter.class);
    registerConverter(RectangleConverter.class);
    registerConverter(EllipseConverter.class);
    
    // Connector message aliases
    addAlias("connectorError", ConnectorErrorMessage.class);
    addAlias("connectorStart", ConnectorStartMessage.class);
    addAlias("connectorStatus", ConnectorStatusMessage.class);
    addAlias("connectorStop", ConnectorStopMessage.class);
    addAlias("connectorPause", ConnectorPauseMessage.class);
    addAlias("connectorResume", ConnectorResumeMessage.class);
    
    addAlias("connectorDebug", ConnectorDebugMessage.class);

    // Admin message aliases
    addAlias("ping", Ping.class);
    addAlias("shutdown", Shutdown.class);
    addAlias("shutdownImmediately", ShutdownImmediately.class);
    
    // Platform security.
    registerConverter(BradatoAclConverter.class);
    // Each security type is registered as a converter and then given its alias at once. These
    // aliases use the capitalized class name, unlike the lower camel case names used elsewhere,
    // and a serialized element carries that exact spelling.
    addAlias("BradatoAcl", BradatoAcl.class);
    
    registerConverter(BradatoPrincipalConverter.class);
    addAlias("BradatoPrincipal", BradatoPrincipal.class);
    
    registerConverter(AuthenticationRequestConverter.class);
    // The two authentication messages use shortened element names, "authRequest" and
    // "authResponse", rather than their full class names.
    addAlias("authRequest", AuthenticationRequest.class);
    
    registerConverter(AuthenticationResponseConverter.class);
    addAlias("authResponse", AuthenticationResponse.class);
    
    registerConverter(BradatoPrincipalKeyConverter.class);
    addAlias("BradatoPrincipalKey", BradatoPrincipalKey.class);
    
    registerConverter(BradatoGroupMembershipConverter.class);
    addAlias("BradatoGroupMembership", BradatoGroupMembership.class);
    
    /*
     * ErrorCode support.
     */
    // ProcessingResult and DocumentListResult write codes in "errorCode" elements and read them
    // back by that name.
    addAlias("errorCode", ErrorCode.class);
    // Each call handles one error code class on its own. An Exception caught while reading one
    // field is printed, and the remaining fields and calls still run.
    registerErrorCodes(PlatformError.class);
    registerErrorCodes(CgiApiError.class);
    registerErrorCodes(ConnectorError.class);
    registerErrorCodes(ContentStoreError.class);
    registerErrorCodes(DictionaryError.class);
    registerErrorCodes(IndexEngineError.class);
    registerErrorCodes(IndexWorkflowError.class);
    // KernelError also supplies the DESERIALIZATION_ERROR code that unmarshalMessage logs when it
    // meets an unknown header element.
    registerErrorCodes(KernelError.class);
    registerErrorCodes(LinguisticProcessingError.class);
    registerErrorCodes(PropertyStoreError.class);
    registerErrorCodes(QueryParserError.class);
    registerErrorCodes(SchemaError.class);
    registerErrorCodes(SearchClientError.class);
    registerErrorCodes(SearchEngineError.class);
    registerErrorCodes(SearchWorkflowError.class);
    registerErrorCodes(TransportError.class);
    registerErrorCodes(ReplicationError.class);
  }

  // Reads each public ErrorCode field so that its value gets initialized.
  @edu.umd.cs.findbugs.annotations.SuppressWarnings("NP_ALWAYS_NULL")
  public static void registerErrorCodes(Class<? extends ErrorCode> clazz) {
    // getFields returns public fields only, including inherited ones. Private or package-private
    // codes are not touched.
    for (Field f : clazz.getFields()) {
      // Only fields whose declared type is ErrorCode or a subtype are read. For example, a public
      // static String field on the same class is skipped, while a public static field typed as the
      // class itself passes this check.
      if (ErrorCode.class.isAssignableFrom(f.getType())) {
        // The value returned by get is discarded; the read is made only for its side effect of
        // initializing the class.
        try {
          // A null target works only for static fields. Reading the first one triggers the class's
          // static initialization if it has not run yet. An instance field throws
          // NullPointerException, which is caught below.
          f.get(null);
        } catch (Exception e) {
          // A failure is reported and the loop moves on to the next field. Only Exception is
          // caught: a static initializer that throws surfaces as ExceptionInInitializerError, an
          // Error. That error propagates out of the ApiInit static block, after which every later
          // use of ApiInit fails with NoClassDefFoundError.
          System.err.println("Error registering error codes in : " + clazz);
        }
      }
    }
  }
  
  /* Pass through functions to the serializer for what we need */
  
  public static void addAlias(String name, Class<?> type) {
    // Serializers are called in list order. With the single XMLSerializer added in the static
    // block, each alias is forwarded exactly once. A call made while the list is still empty
    // reaches no serializer, and nothing keeps it for serializers added later.
    for (XStreamSerializer serializer : serializers) {
      serializer.addAlias(name, type);
    }
  }
  
  /**
   * Takes the converter class, not an instance; each serializer receives the same class.
   */
  public static void registerConverter(Class<? extends AbstractConverter> converterType) {
    // The parameter's bound accepts only subclasses of AbstractConverter, which is the base that
    // AbstractPlatformMessageConverter extends. Each serializer in the list is passed the same
    // Class object.
    for (XStreamSerializer serializer : serializers) {
      serializer.registerConverter(converterType);
    }
  }
  
  /**
   * The static block uses this only for the DOM Document type and for ContentPointer. Like the
   * other pass-through methods, it forwards to each serializer's addAliasType in list order.
   */
  public static void addAliasType(String name, Class<?> type) {
    for (XStreamSerializer serializer : serializers) {
      serializer.addAliasType(name, type);
    }
  }
}
