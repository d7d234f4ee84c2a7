/*
 * Finds nodes by the type name stored on them, using a JCR-SQL2 query over every nt:base node and
 * copying the matches into a list.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

/**
 * Reads nodes straight from the JCR session. A node's type is the name held in its
 * {@value #TYPE_PROPERTY} property.
 */
public class RawRepositoryImpl {
    public static final String TYPE_PROPERTY = "type";

    private final Session session;

    public RawRepositoryImpl(Session session) {
        this.session = session;
    }

    public List<Node> findNodesByType(Type type) throws RepositoryException {
        Query query = session.getWorkspace().getQueryManager().createQuery(
                "SELECT * FROM [nt:base] WHERE [" + TYPE_PROPERTY + "] = $type", Query.JCR_SQL2);
        // The name is bound as the $type variable rather than spliced into the query text, so
        // quotes in a name need no escaping.
        query.bindValue("type", session.getValueFactory().createValue(type.toString()));
        // An empty result gives an empty list.
        List<Node> nodes = new ArrayList<>();
        for (NodeIterator it = query.execute().getNodes(); it.hasNext(); ) {
            nodes.add(it.nextNode());
        }
        return nodes;
    }
}
