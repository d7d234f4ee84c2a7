/*
 * Recovers a Jackrabbit repository by setting Jackrabbit's version recovery system property,
 * booting the repository from the platform configuration, and walking the nodes of each type found
 * in DescriptorRegistry. Each node found is checked for the referenceable and versionable mixins,
 * and any that is missing is added. The session is saved once at the end. bootRepository stores
 * the factory in a field that recover's finally block reads, so the started repository is shut
 * down whether recovery succeeds or throws. If booting fails before that field is assigned, there
 * is nothing to shut down.
 */
package com.torrotro.deployit;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryConfigurationFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JackrabbitRecovery extends Recovery {
    private final Logger logger = LoggerFactory.getLogger(JackrabbitRecovery.class);

    private JackrabbitRepositoryFactoryBean factory;
    private XlRepositoryConfig xlRepositoryConfig;

    public JackrabbitRecovery(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile, XlRepositoryConfig xlRepositoryConfig) {
        super(launchOptions, serverConfigFile);
        this.xlRepositoryConfig = xlRepositoryConfig;
    }

    /**
     * Builds the config with autoInitialize false, so a missing Jackrabbit home directory makes
     * booting fail rather than passing. Any exception from config, initializer or startup is
     * wrapped in RuntimeIOException.
     */
    private Repository bootRepository(XlRepositoryConfig xlRepositoryConfig) {
        try {
            RepositoryConfig repoConfig = new JackrabbitRepositoryConfigurationFactoryBean(xlRepositoryConfig, false).getObject();
            JackrabbitRepositoryInitializer initializer = new JackrabbitRepositoryInitializer(xlRepositoryConfig);
            factory = new JackrabbitRepositoryFactoryBean(repoConfig, initializer);
            // Runs the initializer, which also sets root access control, before the repository is
            // handed to recover.
            factory.initialize();

            return factory.getObject();
        } catch (Exception e) {
            throw new RuntimeIOException("Unable to boot Jackrabbit repository for recovery.", e);
        }
    }

    @Override
    public void recover() {
        logger.info("Setting JackRabbit recovery property");
        // Set before bootRepository, so the property is already present when the repository
        // starts. Nothing in this class removes it afterwards.
        System.getProperties().setProperty("org.apache.jackrabbit.version.recovery", "true");

        try {
            // The cast requires JcrCredentials; any other credentials type throws
            // ClassCastException before the repository is booted.
            JcrCredentials repoCredentials = (JcrCredentials) xlRepositoryConfig.credentials();

            Repository repository = bootRepository(xlRepositoryConfig);

            JcrTemplate jcrTemplate = new JcrTemplate(repository, repoCredentials.creds());
            logger.info("Logging into the Jackrabbit Repository");
            jcrTemplate.login();

            jcrTemplate.execute(session -> {
                RawRepositoryImpl rawRepository = new RawRepositoryImpl(session);
                recoverNodes(rawRepository);
                logger.info("Finished recovery of the repository.");
                // One save commits the mixins added for every type. An exception earlier in the
                // callback leaves them unsaved in this session.
                session.save();
                return null;
            });
        } finally {
            logger.info("Shutting down the repository.");
            if (factory != null) {
                factory.destroy();
            }
        }
    }

    private void recoverNodes(RawRepositoryImpl rawRepository) throws RepositoryException {
        // The Guava transform is a lazy view that maps each descriptor to its Type as the loop
        // reaches it.
        Collection<Type> allTypes = Collections2.transform(DescriptorRegistry.getDescriptors(), Descriptor::getType);
        for (Type type : allTypes) {
            logger.debug("Checking nodes of type [{}]", type);
            List<Node> nodesByType = rawRepository.findNodesByType(type);
            detectAndRecoverBrokenNodes(nodesByType);
        }
    }

    private void detectAndRecoverBrokenNodes(List<Node> nodesByType) throws RepositoryException {
        for (Node node : nodesByType) {
            logger.debug("Inspecting node [{}]", node.getName());

            // Referenceable is checked first. A node that is already versionable passes that check
            // too, because in JCR mix:versionable inherits mix:referenceable.
            ArrayList<String> mixins = Lists.newArrayList(
                    NodeType.MIX_REFERENCEABLE,
                    NodeType.MIX_VERSIONABLE);
            for (String mixin : mixins) {
                checkAndRecoverMixin(node, mixin);
            }
        }
    }

    private void checkAndRecoverMixin(Node node, String mixin) throws RepositoryException {
        // isNodeType also counts inherited and primary types, so a mixin is added only when the
        // node has none of these.
        if (!node.isNodeType(mixin)) {
            logger.info("Adding missing mixin [{}] to node [{}]", mixin, node.getName());
            node.addMixin(mixin);
        }
    }

}
