/*
 * Wraps another Annotation and forwards most reads and writes to it, so decorators can be stacked
 * into a chain that ends at an original annotation. Setters write through to the wrapped
 * annotation and also keep a local copy. Getters prefer the wrapped value and fall back to the
 * local fields only when nothing is wrapped. The lookups has, get and getDecorator test this
 * decorator first and then recurse inward. remove unlinks a matching decorator by handing its
 * inner annotation back to the level above. Type, draw options and the UI-thread flag are read
 * from this decorator itself, not from the wrapped one.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * T fixes the type that setAnnotation accepts and getDecoratedAnnotation returns; being abstract,
 * only subclasses are created.
 */
public abstract class AnnotationDecorator<T extends Annotation> implements Annotation
{
    // members comming from the annotation received
    // by the decorator
    protected T _annotation;
    protected AnnotationTypeEnum _type;
    protected AnnotationDrawOptions _option;

    // members hold by this class
    // they will be returned if the _annotation variable is null
    protected String _annotationId;
    protected String _userId;
    protected String _refId;
    protected String _id;
    protected boolean _allowUIThreadComputing;
    protected long _modificationDate;
    /**
     * Defaults to the construction time in milliseconds; setCreationDate overwrites it.
     */
    protected long _creationDate = System.currentTimeMillis();
    private String _path;
    private String _metadata;

    private boolean _isDeleted;
    protected ReaderLocation _readerLocation;

    /**
     * Create a new AnnotationDecorator.
     * @param annotation           The annotation you want to decorate.
     * @param option    A AnnotationDrawOptions to configure the way it is drawed (Color, width, etc).
     * @param type              The type of the annotation.
     */
    public AnnotationDecorator(T annotation, AnnotationDrawOptions option, AnnotationTypeEnum type)
    {
        // The wrapped annotation takes this decorator's type. setType on a decorator does not
        // forward, so only one level down is changed.
        _annotation = annotation;
        if (_annotation != null)
            _annotation.setType(type);
        _type = type;
        _option = option;
        // Each new decorator starts with UI-thread computing disabled, whatever the wrapped
        // annotation's setting is.
        _allowUIThreadComputing = false;
    }

    /**
     * Get the ID of the user this annotation belongs to.
     * @return the user ID.
     */
    public String getUserId()
    {
        // Same pattern for every getter with a local field: the wrapped chain wins, and the local
        // copy is used only when nothing is wrapped.
        return _annotation != null ? _annotation.getUserId() : _userId;
    }

    /**
     * Set the user this annotation belongs to.
     * @param userId_Ar the user ID.
     */
    public void setUserId(String userId_Ar)
    {
        if (_annotation != null) _annotation.setUserId(userId_Ar);
        _userId = userId_Ar;
    }

    /**
     * Get the reference ID of the issue this annotation belongs to.
     * @return the reference ID.
     */
    public String getIssueId()
    {
        return _annotation != null ? _annotation.getIssueId() : _refId;
    }

    /**
     * Set the reference ID of the issue this annotation belongs to.
     * @param refId_Ar the reference ID.
     */
    public void setIssueId(String refId_Ar)
    {
        if (_annotation != null) _annotation.setIssueId(refId_Ar);
        _refId = refId_Ar;
    }

    /**
     * Test if this annotation is decorated by the given class
     * @param cl the class of the decorator
     * @return true if the decorator exist or false either
     */
    @Override
    public boolean has(Class cl)
    {
        // With nothing wrapped, only this decorator itself is tested against cl.
        if (cl.isInstance(this))
            return true;
        // Recurses down the chain, so any decorator at any depth counts.
        return _annotation != null && _annotation.has(cl);
    }

    @Override
    public void draw(Canvas canvas_Ar)
    {
        if (_annotation != null) _annotation.draw(canvas_Ar);
    }

    @Override
    public List<AnnotationDecorator> getDecorationList()
    {
        // The inner chain's list is built first and this decorator is appended last, so the
        // outermost decorator ends up at the end. For A wrapping B wrapping an original whose list
        // is null, the result is [B, A].
        List<AnnotationDecorator> decorationList = null;
        if (_annotation != null) decorationList = _annotation.getDecorationList();

        if (decorationList == null)
            decorationList = new ArrayList<>();

        decorationList.add(this);
        return decorationList;
    }

    /**
     * Return all the draw options of an annotation in a drawOption object.
     * It contains a Paint object which defines the thickness, the color etc.
     *
     * @return AnnotationDrawOptions object.
     */
    public AnnotationDrawOptions getDrawOption()
    {
        return _option;
    }

    @Override
    public final String getId()
    {
        // Final, so the id always resolves through the chain and cannot be redefined by a
        // subclass.
        return _annotation != null ? _annotation.getId() : _id;
    }

    public String getAnnotationId()
    {
        // Uses the id of the original at the end of the chain. _annotationId is returned only when
        // getOriginal gives null, which includes the case where nothing is wrapped.
        return getOriginal() != null ? getOriginal().getId() : _annotationId;
    }
    public void setAnnotationId(String annotationId)
    {
        _annotationId = annotationId;
    }

    public void setAnnotation(T annotation) {
        // Unlike the constructor, this does not push this decorator's type onto the new wrapped
        // annotation.
        _annotation = annotation;
    }

    @Override
    public Annotation getOriginal()
    {
        // A decorator with nothing wrapped reports no original, not itself.
        return _annotation != null ? _annotation.getOriginal() : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <A extends AnnotationDecorator> A getDecorator(Class<A> classType)
    {
        // Returns the outermost matching decorator; deeper matches are reached only if this level
        // does not match.
        if (classType.isInstance(this))
            return (A) this;
        return _annotation != null ? _annotation.getDecorator(classType) : null;
    }

    public T getDecoratedAnnotation() {
        return _annotation;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <A extends Annotation> A get(Class<A> classType)
    {
        if (classType.isInstance(this))
            return (A) this;
        return _annotation != null ? _annotation.get(classType) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Annotation remove(Class<? extends AnnotationDecorator> toDelete)
    {
        // If this level matches, the inner annotation is returned so the caller can relink past
        // it, and deeper matches are left in place. Otherwise this level stays and relinks to
        // whatever the inner remove returns. Example: on A(B(O)), remove(B.class) makes A wrap O
        // and returns A.
        Annotation deletedDecorator = this;
        if (toDelete.isInstance(this))
            deletedDecorator = _annotation;
        else if (_annotation != null)
        {
            try
            {
                _annotation = (T) _annotation.remove(toDelete);
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }
        return deletedDecorator;
    }

    @Override
    public void setId(String id_Ar)
    {
        if (_annotation != null) _annotation.setId(id_Ar);
        _id = id_Ar;
    }

    @Override
    public void allowUIThreadComputing(boolean allowUIThreadComputing_Ar)
    {
        if (_annotation != null) _annotation.allowUIThreadComputing(allowUIThreadComputing_Ar);
        _allowUIThreadComputing = allowUIThreadComputing_Ar;
    }

    @Override
    public boolean isUIThreadComputingAllowed()
    {
        // Reports only this decorator's flag, even though allowUIThreadComputing also sets it on
        // the wrapped chain.
        return _allowUIThreadComputing;
    }

    @Override
    public boolean isValid()
    {
        // With nothing wrapped, the annotation counts as valid.
        return _annotation != null ? _annotation.isValid() : true;
    }

    @Override
    public PointF[] getPositions()
    {
        return _annotation != null ? _annotation.getPositions() : null;
    }

    @Override
    public PointF[] getSelectionPoints()
    {
        return _annotation != null ? _annotation.getSelectionPoints() : null;
    }

    @Override
    public void setModificationDate(Long time)
    {
        if (_annotation != null) _annotation.setModificationDate(time);
        _modificationDate = time;
    }

    @Override
    public void setCreationDate(Long time)
    {
        if (_annotation != null) _annotation.setCreationDate(time);
        _creationDate = time;
    }

    @Override
    public Long getModificationDate()
    {
        // -1 marks an unknown date when nothing is wrapped. The locally stored value is not
        // returned.
        return _annotation != null ? _annotation.getModificationDate() : Long.valueOf(-1L);
    }

    @Override
    public Long getCreationDate()
    {
        return _annotation != null ? _annotation.getCreationDate() : Long.valueOf(-1L);
    }

    @Override
    public boolean isDeleted()
    {
        // With nothing wrapped, this reports false regardless of the local flag.
        return _annotation != null ? _annotation.isDeleted() : false;
    }

    @Override
    public void isDeleted(boolean isDeleted)
    {
        if (_annotation != null) _annotation.isDeleted(isDeleted);
        _isDeleted = isDeleted;
    }

    @Override
    public String getPath()
    {
        return _annotation != null ? _annotation.getPath() : _path;
    }

    @Override
    public void setPath(String path)
    {
        // With nothing wrapped, a new or changed path drops the cached location so that
        // getLocation rebuilds it from the new path. When something is wrapped, getLocation
        // forwards and the cache is not used.
        if (_annotation != null) _annotation.setPath(path);
        else if (_path == null || !_path.equals(path))
            _readerLocation = null;
        _path = path;
    }

    @Override
    public String getMetadata()
    {
        return _annotation != null ? _annotation.getMetadata() : _metadata;
    }

    @Override
    public void setMetadata(String metadata)
    {
        if (_annotation != null) _annotation.setMetadata(metadata);
        _metadata = metadata;
    }

    @Override
    public boolean equals(Object o)
    {
        // Identity is checked first. Otherwise any IAnnotation with the same non-empty id is
        // equal. An empty or null id falls back to identity only.
        boolean res = super.equals(o);
        if (!res && o instanceof IAnnotation && !TextUtils.isEmpty(getId()))
        {
            IAnnotation annotation = (IAnnotation) o;
            res = getId().equals(annotation.getId());
        }
        return res;
    }

    @Override
    public void setType(AnnotationTypeEnum type)
    {
        this._type = type;
    }

    @Override
    public AnnotationTypeEnum getType()
    {
        return this._type;
    }

    @Override
    public int getColor()
    {
        // The color lives in the draw options' Paint, not in the wrapped annotation, and both
        // methods need a non-null draw option.
        return getDrawOption().getPaint().getColor();
    }

    @Override
    public void setColor(int color)
    {
        getDrawOption().getPaint().setColor(color);
    }

    @Override
    public ReaderLocation getLocation()
    {
        if (_annotation != null)
            return _annotation.getLocation();
        // With nothing wrapped, a page-position location is built once from _path and cached. An
        // empty or null path gives null.
        if (_readerLocation == null)
            if (!TextUtils.isEmpty(_path))
            {
                _readerLocation = ReaderLocation.createReaderLocation(ReaderLocation.LOCATION_TYPE_PAGE_POSITION);
                _readerLocation.setLocation(_path);
            }
        return _readerLocation;
    }

    @Override
    public void setNote(String note)
    {
        // Note, title, text and selection points have no local copy. With nothing wrapped, setters
        // do nothing and getters return null.
        if (_annotation != null)
            _annotation.setNote(note);
    }

    @Override
    public String getNote()
    {
        return _annotation != null ? _annotation.getNote() : null;
    }

    @Override
    public void setTitle(String title)
    {
        if (_annotation != null)
            _annotation.setTitle(title);
    }

    @Override
    public String getTitle()
    {
        return _annotation != null ? _annotation.getTitle() : null;
    }

    @Override
    public String getText()
    {
        return _annotation != null ? _annotation.getText() : null;
    }

    @Override
    public void setSelectionPoints(PointF[] points)
    {
        if (_annotation != null)
            _annotation.setSelectionPoints(points);
    }

    @Override
    public void setText(String text)
    {
        if (_annotation != null)
            _annotation.setText(text);
    }
}
