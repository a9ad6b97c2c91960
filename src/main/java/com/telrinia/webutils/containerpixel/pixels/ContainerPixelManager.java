/*
 * Lazily created singleton that holds the container pixel map and the attribute dictionary
 * together in one holder object behind an AtomicReference. setContainerPixelData swaps in a new
 * holder in one step, and each getter reads whichever holder is current. Two separate getter calls
 * may therefore see different holders if a swap happens between them. Before the first swap the
 * holder carries an empty HashMap and a new Dictionary.
 */
package com.telrinia.webutils.containerpixel.pixels;

import com.telrinia.utils.dictionary.Dictionary;
import com.telrinia.utils.dictionary.IDictionary;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/*
 * Holds a reference to the CP-Pixel mapping and the respective dictionary mapping
 */

public class ContainerPixelManager
{

    //Private constructor to avoid instantiating this class
    private ContainerPixelManager()
    {
        // Field initializers run before this body, so mappings already exists here even though it
        // is declared below.
        mappings.set(new ContainerPixelData(new HashMap<ContainerPixelIdentifier, ContainerPixelInterface>(), new Dictionary()));
    }

    private AtomicReference<ContainerPixelData> mappings = new AtomicReference<ContainerPixelData>();


    /**
     * volatile lets getInstance use double-checked locking: the lock is taken only while instance
     * is null, and the second check inside it stops two threads that both saw null from building
     * two managers.
     */
    private static volatile ContainerPixelManager instance;

    public static ContainerPixelManager getInstance()
    {
        if (instance == null)
        {
            synchronized (ContainerPixelManager.class)
            {
                if (instance == null)
                {
                    instance = new ContainerPixelManager();
                }
            }
        }

        return instance;
    }

    public Map<ContainerPixelIdentifier, ContainerPixelInterface> getContainerPixelMap()
    {
        return mappings.get().getContainerPixelMap();
    }

    public IDictionary getContainerPixelDictionary()
    {
        return mappings.get().getContainerPixelDictionary();
    }

    public void setContainerPixelData(Map<ContainerPixelIdentifier, ContainerPixelInterface> tContainerPixelMap,
                                      IDictionary<String> tContainerPixelDictionary)
    {
        // The map and dictionary are kept by reference, not copied, and a null for either is
        // stored as given.
        mappings.set(new ContainerPixelData(tContainerPixelMap, tContainerPixelDictionary));
    }

    private class ContainerPixelData
    {
        //Mapping of containerPixelId - Container Pixel Object
        private Map<ContainerPixelIdentifier, ContainerPixelInterface> containerPixelMap = null;

        //Mapping of attribute values to their unique internal ids
        private IDictionary<String> dictionaryMapping = null;

        public ContainerPixelData(Map<ContainerPixelIdentifier, ContainerPixelInterface> cpMap,
                                  IDictionary<String> cpDictionary)
        {
            this.containerPixelMap = cpMap;
            this.dictionaryMapping = cpDictionary;
        }

        public Map<ContainerPixelIdentifier, ContainerPixelInterface> getContainerPixelMap()
        {
            return containerPixelMap;
        }

        public IDictionary<String> getContainerPixelDictionary()
        {
            return dictionaryMapping;
        }
    }


}
