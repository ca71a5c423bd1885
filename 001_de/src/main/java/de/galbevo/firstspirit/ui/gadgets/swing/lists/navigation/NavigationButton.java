package de.galbevo.firstspirit.ui.gadgets.swing.lists.navigation;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.AbstractListsSnippetGridModel;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Objects;

/**
 * Button for the navigation between elements in lists Snippet grids.
 *
 * @param <T> The type of card in the SnippetGrid
 */
public class NavigationButton<T>
		implements ToolbarButton.UpdatableModel
{
	private final Direction                _direction;
	private final AbstractListsSnippetGridModel<?, T> _model;
	private final SnippetGrid<T>           _snippetGrid;
	private final EditableStatusProvider   _editableStatusProvider;
	private final SpecialistsBroker        _specialistsBroker;

	private final int _offset;

	/**
	 * Navigation direction of the button. In case of UP, the selected element is moved up in the list, in case of DOWN,
	 * it is moved down.
	 */
	public enum Direction
	{
		/**
		 * Marks the navigation button as a button moving the selected element up in the list.
		 */
		UP,

		/**
		 * Marks the navigation button as a button moving the selected element down in the list.
		 */
		DOWN
	}

	/**
	 * Constructor.
	 *
	 * @param direction     The direction in which the button moves selected elements
	 * @param navigationButtonData Data container for constructor arguments, must not be null
	 */
	public NavigationButton( final Direction direction, NavigationButtonData<T> navigationButtonData )
	{
		_direction          = direction;
		_model              = Objects.requireNonNull( navigationButtonData.getModel() );
		_snippetGrid        = Objects.requireNonNull( navigationButtonData.getSnippetGrid() );
		_editableStatusProvider = Objects.requireNonNull( navigationButtonData.getEditableStatusProvider() );
		_specialistsBroker  = Objects.requireNonNull( navigationButtonData.getSpecialistBroker() );

		// The insert position is the card's index plus the offset. With the card at index 3, UP
		// gives 2, so it goes before the element now at 2. DOWN gives 5, before the element after
		// its neighbour, because the card is still counted in the list.
		_offset = direction == Direction.UP ? -1 : 2; // list.indexOf(card) + _offset = position of element before which the card has to be inserted
	}

	@Override
	public void setTool( final ToolbarButton button )
	{
		button.setName( _direction.name() );
		switch ( _direction )
		{
			case UP:
				button.setIcon( IconLibrary.UP );
				button.setTooltip( _specialistsBroker.requireSpecialist( LocalizationAgent.TYPE ).getMessage( "de.galbevo.firstspirit.client_MoveUp2Msg" ) );
				break;
			case DOWN:
				button.setIcon( IconLibrary.DOWN );
				button.setTooltip( _specialistsBroker.requireSpecialist( LocalizationAgent.TYPE ).getMessage( "de.galbevo.firstspirit.client_MoveDown2Msg" ) );
				break;
			default:
				break;
		}
		// The enabled state is set right away so the button matches the current selection from the
		// start.
		this.update( button );
	}

	@Override
	public void onActivation( final ActionEvent event )
	{
		final List<T> selectedElements = _snippetGrid.getSelection();

		if ( isMovementAllowed( selectedElements ) )
		{
			// isMovementAllowed only passes with exactly one selected card, so element 0 is that
			// card.
			final T card = selectedElements.get( 0 );
			moveElement( card );
		}
	}

	void moveElement( final T card )
	{
		// The range is checked again because this method can be called directly, without going
		// through the selection check.
		if ( this.canMove( card ) )
		{
			int index = _model.indexOf( card ) + _offset;
			// Index equal to size, for example the second-to-last card moving DOWN, has no element
			// to insert before, so the card is moved to the end.
			final T before = index < _model.size() ? _model.get( index ) : null; // null means 'to the end of the list'
			_model.move( card, before );
		}
	}

	@Override
	public void update( final ToolbarButton button )
	{
		final List<T> selectedCards = _snippetGrid.getSelection();

		button.setEnabled( isMovementAllowed( selectedCards ) );
	}

	/**
	 * Determines whether the card may be moved up or down, depending on the card position and the button's direction.
	 *
	 * @param selectedCard The selected card
	 * @return Whether the card may be moved, according to its position
	 */
	private boolean canMove( final T selectedCard )
	{
		final int insertBefore = _model.indexOf( selectedCard ) + _offset;
		// The upper bound includes size, so null can be passed meaning the end of the list. The
		// first card with UP gives -1 and the last card with DOWN gives size + 1, and both are
		// rejected.
		return insertBefore >= 0 && insertBefore <= _model.size();
	}


	/**
	 * Checks whether movement is allowed, considering the edit status and the selection.
	 *
	 * @param selectedCards The selected cards
	 * @return Whether the card may be moved, according to the edit status and its position
	 */
	private boolean isMovementAllowed( final List<T> selectedCards )
	{
		// With zero or several cards selected, movement is never allowed.
		if ( this.isEnabled() && selectedCards.size() == 1 )
		{
			// If the position of the selected element is in the accepted range (first element: min; last: max),
			// the button must be enabled.
			final T selectedCard = selectedCards.get( 0 );
			return canMove( selectedCard );
		}

		return false;
	}

	/**
	 * Returns the enabled state for the toolbar button, which is the Snippet grid's editable state.
	 *
	 * @return The current enabled state, which is the Snippet grid's editable state.
	 */
	private boolean isEnabled()
	{
		return _editableStatusProvider.isEditable();
	}
}
