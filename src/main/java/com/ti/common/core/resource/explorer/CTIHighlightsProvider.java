package com.ti.common.core.resource.explorer;

/**
 * A product highlight: a label, a description and the href it opens.
 */
public interface CTIHighlightsProvider {

    String getLabel();

    String getHref();

    String getDescription();

}
