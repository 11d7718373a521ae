package com.misazo.graphs;

import com.misazo.model.MetaModel;
import com.misazo.model.MetaModelElement;
import com.misazo.model.Model;
import com.misazo.model.ModelElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds a cache of metaobject element trees.
 * These trees are used as the metaobject domains of the rows in metric
 * tables.
 */
public class ElementTreeCache {
    
    private Model model;
    private MetaModel metaModel;
    
    /** Keys:  metamodel type, values roots of the trees. */
    private Map<MetaModelElement,DepthTreeNode> nodes;
    
    /** Keys:  metamodel type, values:  arrays of the tree nodes of the
     * accepted elements of the type, in element order.
     */
    private Map<MetaModelElement,DepthTreeNode[]> childNodes;
    
    /**
     * Create a new metaobject element tree cache.
     * 
     * @param model the model whose elements are arranged in the trees
     */
    public ElementTreeCache(Model model) {
        this.model = model;
        metaModel = model.getMetaModel();
        nodes = new HashMap<>();
        childNodes = new HashMap<>();
    }
    
    /**
     * Return the tree node of the accepted element at a given index.
     */
    public DepthTreeNode getNode(String type, int index) {
        // This only works after getRoot has built the tree for this type; before that the lookup
        // finds no array. Here index is the element's position in the model's accepted-element
        // list for the type.
        DepthTreeNode[] nodeSet = childNodes.get(metaModel.getType(type));
        
        return nodeSet[index];
    }
    
    /**
     * Return the root node of the tree.
     */
    public DepthTreeNode getRoot(String type) {
        MetaModelElement mt = metaModel.getType(type);
        
        // Each type's tree is built once, on first request, and is then served from the map.
        if (nodes.get(mt) == null) {
            // Build the element tree for the type.
            buildTree(mt);
        }
        
        return nodes.get(mt);
    }

    /**
     * Create a new tree for the accepted elements of a given type.
     * 
     * @param type  the metamodel type of the elements
     */
    private void buildTree(MetaModelElement type) {
        List<ModelElement> els = model.getAcceptedElements(type);
        DepthTreeNode root = new DepthTreeNode();
        
        nodes.put(type,root);
        
        // Add the elements tree.
        DepthTreeNode[] nodeSet = new DepthTreeNode[els.size()];
        DepthTreeNode node;
        
        // Owners outside the accepted list still get tree nodes through addNodeFor, but they get
        // no slot in nodeSet and no row index.
        childNodes.put(type,nodeSet);
        
        int rowIndex = 0;
        // This map is shared across all elements, so each element, and each owner reached through
        // several children, gets exactly one node.
        HashMap<ModelElement,DepthTreeNode> done = new HashMap<>();
        
        for (ModelElement el : els) {
            node = addNodeFor(el,done,root);
            // The row index is the element's position in els.
            node.setRowIndex(rowIndex);
            nodeSet[rowIndex++] = node;
        }
        
        done.clear();
    }

    /**
     * Find the node corresponding to a design element
     * or create it if it does not exist.
     * 
     * @param el  a design element
     * @param done  mapping of design elements to nodes that have been created
     * already
     * @param root  the root node for elements without owner
     * @return the tree node for the given element
     */
    private DepthTreeNode addNodeFor(ModelElement el, HashMap<ModelElement, DepthTreeNode> done, DepthTreeNode root) {
        DepthTreeNode node = done.get(el);
        
        if (node == null) {
            // Add the node.
            ModelElement owner = el.getOwner();
            
            DepthTreeNode parent;
            
            // Owners are placed before their children. The recursion goes up the ownership chain
            // until it reaches a known node or an element without an owner.
            if (owner != null) {
                parent = done.get(owner);
                
                if (parent == null) {
                    parent = addNodeFor(owner,done,root);
                }
            }
            else parent = root;
            
            node = new DepthTreeNode();
            // The node holds the element's name, not the element itself.
            node.setUserObject(el.getName());
            parent.add(node);
            done.put(el,node);
        }
        
        return node;
    }

}
