package com.bradato.sdk.search.relevancy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The relevancy features of a document or a field value: named scores, in the order they were
 * added.
 */
public class RelevancyFeatureVector implements Serializable {
    private static final long serialVersionUID = 3861442307541180651L;

    private final List<String> names = new ArrayList<>();
    private final List<Float> values = new ArrayList<>();

    public int size() {
        return names.size();
    }

    public String getFeatureName(int index) {
        return names.get(index);
    }

    public float getFeatureValue(int index) {
        return values.get(index);
    }

    public void addFeature(String name, float value) {
        names.add(name);
        values.add(value);
    }
}
