/*
 * Shorthand for a MetaResponse whose meta slot uses the shared Meta type.
 */
package api.client

import uz.allplay.base.api.meta.Meta

class DataResponse<Data> : MetaResponse<Data, Meta>()
