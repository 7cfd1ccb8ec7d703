package com.jalrorel.sdk.license.android;

import java.util.Collection;
import java.util.Iterator;

public class agl extends lu
{
    public agl(afe elemType, boolean staticTyping, ajr vts,
            do_ prop, acp elemSer)
    {
        super(Collection.class, elemType, staticTyping, vts, prop, elemSer);
    }

    @Override
    public sc a(ajr vts) {
        return new agl(this.b, this.a, vts, this.e, this.d);
    }

    public void a(Collection value, ne jgen, acs provider) {
        if (this.d != null) {
            a(value, jgen, provider, this.d);
            return;
        }
        Iterator it = value.iterator();
        if (it.hasNext()) {
            int i = 0;
            jm serializerCache = this.f;
            ajr typeSer = this.c;
            do {
                try {
                    Object elem = it.next();
                    if (elem == null) {
                        provider.a(jgen);
                    } else {
                        Class cc = elem.getClass();
                        acp serializer = serializerCache.a(cc);
                        if (serializer == null) {
                            serializer = this.b.e() ? a(serializerCache, provider.a(this.b, cc), provider) : a(serializerCache, cc, provider);
                            serializerCache = this.f;
                        }
                        if (typeSer == null) {
                            serializer.a(elem, jgen, provider);
                        } else {
                            serializer.a(elem, jgen, provider, typeSer);
                        }
                    }
                    i++;
                } catch (Exception e) {
                    a(provider, e, value, i);
                    return;
                }
            } while (it.hasNext());
        }
    }

    public void a(Collection value, ne jgen, acs provider, acp ser) {
        Iterator it = value.iterator();
        if (it.hasNext()) {
            int i = 0;
            ajr typeSer = this.c;
            do {
                Object elem = it.next();
                try {
                    if (elem == null) {
                        provider.a(jgen);
                    } else if (typeSer == null) {
                        ser.a(elem, jgen, provider);
                    } else {
                        ser.a(elem, jgen, provider, typeSer);
                    }
                    i++;
                } catch (Exception e) {
                    a(provider, e, value, i);
                }
            } while (it.hasNext());
        }
    }

	@Override
	public void b(Object o, ne jgen, acs provider) {
		a((Collection)o, jgen, provider);
	}
}
