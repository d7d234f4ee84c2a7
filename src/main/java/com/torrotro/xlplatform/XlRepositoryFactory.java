package com.torrotro.xlplatform;

import javax.jcr.Repository;

/**
 * Hands out the running repository.
 */
public interface XlRepositoryFactory {
    Repository getObject();
}
