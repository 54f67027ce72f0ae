/*
 * Keeps the documents of one index message in an ArrayList and passes each List method it
 * implements straight to that list, so the message can be filled, read and edited like any list
 * while keeping its index message header. Documents stay in the order they were added, and
 * duplicates and nulls are allowed as ArrayList allows them. Hashing and equality combine the
 * header with the documents in order, and clone gives the copy a list of its own.
 */
package com.bradato.messages;

import com.bradato.model.document.BradatoDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A message carrying documents to add to, change in or delete from the index. It is a list of
 * its documents, in the order they were added.
 */
public class DocumentList extends IndexMessage implements List<BradatoDocument> {

    /**
     * Not final because the capacity constructor and clone both replace it.
     */
    private ArrayList<BradatoDocument> documents = new ArrayList<BradatoDocument>();

    public DocumentList() {
        super();
    }

    /**
     * @param capacity the number of documents the list is expected to hold
     */
    public DocumentList(int capacity) {
        super();
        // Replaces the default list from the field initializer; a negative capacity makes
        // ArrayList throw IllegalArgumentException.
        documents = new ArrayList<BradatoDocument>(capacity);
    }

    @Override
    public int size() {
        return documents.size();
    }

    @Override
    public boolean isEmpty() {
        return documents.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return documents.contains(o);
    }

    @Override
    public Iterator<BradatoDocument> iterator() {
        // Removing through this iterator changes the message, and changing the list any other way
        // while iterating makes ArrayList's fail-fast iterator throw
        // ConcurrentModificationException.
        return documents.iterator();
    }

    @Override
    public Object[] toArray() {
        return documents.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return documents.toArray(a);
    }

    @Override
    public boolean add(BradatoDocument doc) {
        return documents.add(doc);
    }

    @Override
    public boolean remove(Object o) {
        return documents.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return documents.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends BradatoDocument> c) {
        return documents.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends BradatoDocument> c) {
        return documents.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return documents.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return documents.retainAll(c);
    }

    @Override
    public void clear() {
        documents.clear();
    }

    @Override
    public BradatoDocument get(int index) {
        return documents.get(index);
    }

    @Override
    public BradatoDocument set(int index, BradatoDocument doc) {
        return documents.set(index, doc);
    }

    @Override
    public void add(int index, BradatoDocument doc) {
        documents.add(index, doc);
    }

    @Override
    public BradatoDocument remove(int index) {
        return documents.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return documents.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return documents.lastIndexOf(o);
    }

    @Override
    public ListIterator<BradatoDocument> listIterator() {
        return documents.listIterator();
    }

    @Override
    public ListIterator<BradatoDocument> listIterator(int index) {
        return documents.listIterator(index);
    }

    @Override
    public List<BradatoDocument> subList(int fromIndex, int toIndex) {
        // A view backed by the message's own list, so changes made through it change this message.
        return documents.subList(fromIndex, toIndex);
    }

    /** The copy has its own list of the same documents. */
    @Override
    public DocumentList clone() {
        DocumentList copy = (DocumentList) super.clone();
        // A new list holding the same document objects, so adding to or removing from the copy
        // leaves this message's list alone, while edits to a document show in both.
        copy.documents = new ArrayList<BradatoDocument>(documents);
        return copy;
    }

    @Override
    public int hashCode() {
        // The list's hash depends on document order, matching equals, which also needs the same
        // order.
        return 31 * super.hashCode() + documents.hashCode();
    }

    /**
     * Equal header and equal documents in the same order. Unlike other lists, a document list
     * equals only document lists.
     */
    @Override
    public boolean equals(Object other) {
        return super.equals(other) && documents.equals(((DocumentList) other).documents);
    }
}
