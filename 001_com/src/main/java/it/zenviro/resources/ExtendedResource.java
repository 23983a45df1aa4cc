/*
 * Pairs a resource object with an ExtendedResourceType that tells callers how to read it;
 * ObjectResourceProvider casts URL resources to URL and GATEWAY resources to a String passed to
 * the gateway.
 */
package it.zenviro.resources;

public class ExtendedResource {
    
         private ExtendedResourceType type;
         /**
          * Untyped; its runtime class has to match what the type implies, because consumers cast
          * it.
          */
         private Object resource;
         
         public ExtendedResource(ExtendedResourceType type, Object resource) {
            super();
            this.type = type;
            this.resource = resource;
        }
         public Object getResource() {
            return resource;
        }
         public void setResource(Object resource) {
            this.resource = resource;
        }
         public ExtendedResourceType getType() {
            return type;
        }
         public void setType(ExtendedResourceType type) {
            this.type = type;
        }
        @Override
        public String toString() {
            return "ExtendedResource [type=" + type + ", resource=" + resource + "]";
        }
}
